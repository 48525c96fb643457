package com.ralvalor.SafeKey;

parcelable XDJA_FILE;
