/*
 * Empty marker interface giving the event message classes one common type.
 */
package com.talraro.unitelavie.event;

public interface IEventMsg {

}
