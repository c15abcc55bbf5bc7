/*
 * Kind of shared payload: plain text, a URL or files.
 */
package com.talraro.unitelavie.service.common;

public enum ShareType {
    Text,
    Url,
    File
}
