/**
 * Makes every parameter in this package non-null unless it is marked Nullable, as in the Wind and
 * WindSpeed constructors.
 */
@ParametersAreNonnullByDefault
package com.weather.Weather.fields;

import javax.annotation.ParametersAreNonnullByDefault;
