package com.mivorio.dev546104.app988566;

/** A request to the cache service that a screen keeps while it waits to be bound. */
public class CacheRequest {
}
