/**
 * Makes every method parameter in this package non-null by default.
 */
@ParametersAreNonnullByDefault
package com.weather.dal.locations;

import javax.annotation.ParametersAreNonnullByDefault;
