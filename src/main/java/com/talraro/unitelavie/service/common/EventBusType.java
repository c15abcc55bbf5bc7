/*
 * Tags an EventBusArgs message as a projection request or response.
 */
package com.talraro.unitelavie.service.common;

public enum EventBusType {
    PROJECTION_REQUEST,
    PROJECTION_RESPONSE;

}
