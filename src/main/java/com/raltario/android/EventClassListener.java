/*
 * Callback receiving a source, event object and integer type code.
 */
package com.raltario.android;

import java.util.EventObject;

public interface EventClassListener
{
public boolean handleEventClassEvent(Object source, EventObject event, int eventType);
}
