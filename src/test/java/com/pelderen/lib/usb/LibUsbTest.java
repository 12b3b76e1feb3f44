package com.pelderen.lib.usb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LibUsbTest
{

  @Test
  void discoversTheBoardInterfacesByClassAndBothDevicesByVidPid( )
  {
    List<LibUsb.DeviceInterface> logger = LibUsb.discoverByClass( LibUsb.CLASS_VEND_SPECIFIC, LibUsb.SUB_CLASS_LOG_OUT );
    assertEquals( "[VID:0483,PID:ABCD,Iface:0]", logger.toString( ) );
    List<Endpoint> eps = logger.get( 0 ).getEndPoints( );
    assertEquals( 2, eps.size( ) );
    assertEquals( 0x01, eps.get( 0 ).getNum( ) );
    assertTrue( eps.get( 0 ).isOut( ) );
    assertEquals( 0x81, eps.get( 1 ).getNum( ) );
    assertEquals( Endpoint.TYPE_BULK, eps.get( 1 ).getType( ) );
    assertEquals( 64, eps.get( 1 ).getMaxSize( ) );
    assertEquals( "[VID:0483,PID:ABCD,Iface:2]", LibUsb.discoverByClass( LibUsb.CLASS_VEND_SPECIFIC, LibUsb.SUB_CLASS_TRACE ).toString( ) );
    assertEquals( "[VID:0483,PID:DF11,Iface:0]", LibUsb.discoverByClass( LibUsb.CLASS_APP_SPECIFIC, 0x01 ).toString( ) );

    assertEquals( "[VID:0483,PID:ABCD,Iface:0, VID:0483,PID:ABCD,Iface:1, VID:0483,PID:ABCD,Iface:2]", LibUsb.discoverByVidPid( 0x0483, 0xABCD ).toString( ) );
    assertEquals( 0x83, LibUsb.discoverByVidPid( 0x0483, 0xABCD ).get( 2 ).getEndPoints( ).get( 1 ).getNum( ) );
    assertEquals( "[VID:0483,PID:DF11,Iface:0]", LibUsb.discoverByVidPid( 0x0483, 0xDF11 ).toString( ) );
    assertTrue( LibUsb.discoverByVidPid( 0x0483, 0x1234 ).isEmpty( ) );
  }
}
