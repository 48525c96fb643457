package com.ralvalor.SafeKey;

/** Attributes of a key to create on the chip; its callers pass it through without reading its fields. */
public class XDJA_KEY_ATTR {
}
