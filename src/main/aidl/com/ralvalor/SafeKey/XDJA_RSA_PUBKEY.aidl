package com.ralvalor.SafeKey;

parcelable XDJA_RSA_PUBKEY;
