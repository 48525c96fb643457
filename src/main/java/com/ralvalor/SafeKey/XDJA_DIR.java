package com.ralvalor.SafeKey;

/** A directory to create on the chip; its callers pass it through without reading its fields. */
public class XDJA_DIR {
}
