/*
 * IoChannelEvent subtype marking a digital output channel; it adds no fields.
 */
package com.lanlarex.janoslib.iolog;

public class DigitalOutputChannelEvent extends IoChannelEvent
{
}
