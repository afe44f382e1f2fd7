/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.weather.Weather.lbs;

import javax.annotation.ParametersAreNonnullByDefault;
