package com.lorrorio.code.lib.base;

/**
 * Marker for the objects whose parameters are set one by one, lazily, before use.
 */
public interface LazyParams
{
}
