/*
 * The touch listener kinds that TouchObject queues for elements.
 */
package com.engine.openglesengine.event;

public enum TouchTypeEnum {
    click,
    touchDown,
    touchUp,
    touchMove,
    touchCancel
}
