/*
 * Declares an empty final class with no members.
 */
package com.bravenor.tool;

public final class ColorToolActivity$$ExternalSyntheticBackport0 {}
