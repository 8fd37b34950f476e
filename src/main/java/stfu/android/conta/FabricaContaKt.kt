package stfu.android.conta
