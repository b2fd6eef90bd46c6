/**
 * Makes types here non-null by default and flags the package as internal.
 */
@NullMarked
@ApiStatus.Internal
package dev.ixvador.libs.faststats.internal;

import org.jetbrains.annotations.ApiStatus;
import org.jspecify.annotations.NullMarked;
