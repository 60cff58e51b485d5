package com.pelroza.utils;

/**
 * Marker for classes that speak HTTP. It holds no members.
 */
public interface HttpConstants
{
}
