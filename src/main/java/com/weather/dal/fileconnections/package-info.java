/**
 * Treats every method parameter in the file connections package as non-null unless annotated
 * otherwise.
 */
@ParametersAreNonnullByDefault
package com.weather.dal.fileconnections;

import javax.annotation.ParametersAreNonnullByDefault;
