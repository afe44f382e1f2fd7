/**
 * Treats parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.weather.Weather.ui.fonts;

import javax.annotation.ParametersAreNonnullByDefault;
