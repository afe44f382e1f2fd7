/**
 * Treats every method parameter in the exceptions package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.weather.dal.exceptions;

import javax.annotation.ParametersAreNonnullByDefault;
