package com.sdk.common.entities;

import java.util.LinkedHashMap;

/**
 * One entry of a host's LIST_DATA, its fields kept as the host sent them.
 */
public class ListDataEntry extends LinkedHashMap<String, String> {
}
