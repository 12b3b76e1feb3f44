/*
 * Binds the libusb-1.0 C library into Java through JNA direct mapping and adds helpers that find
 * USB interfaces by vendor/product ID or by interface class. The static initializer binds the
 * native methods, prints the library version and creates one shared context in sRefCtx, which both
 * discover methods then use. Each discover method lists the devices, opens every candidate and
 * reads its configuration descriptor with two GET_DESCRIPTOR control transfers: the 9-byte header
 * first, then the full length. It then walks the raw bytes into DeviceInterface records with
 * Endpoint lists. The Structure subclasses mirror libusb C structs, and main is a standalone test
 * that creates its own context.
 */
package com.pelderen.lib.usb;

import com.pelderen.lib.Converter;
import com.pelderen.lib.NativeLibLoader;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LibUsb implements Library
{

  /**
   * Filled by libusb_init in the static initializer and read through getValue() by every discover
   * call; an init failure is only printed, so the class still loads and later calls get whatever
   * the reference holds.
   */
  static PointerByReference sRefCtx;

  /**
   * Order matters here: Native.register must run before the first native call, or that call has no
   * binding; libusb_init must run before libusb_set_debug, because set_debug needs the context
   * pointer that init writes.
   */
  static
  {
    // The name NativeLibLoader returns for "libusb-1.0" is handed to Native.register, which binds
    // each native method declared in this class to the matching C symbol.
    Native.register( new NativeLibLoader( "libusb-1.0" ).getFileName( ) );

    LibusbVersion r = libusb_get_version( );
    System.out.println( "Libusb version: " + r );

    sRefCtx = new PointerByReference( );
    int res = libusb_init( sRefCtx );
    if( res != 0 )
      System.out.println( "Error opening libusb: " + Result.getCodeString( res ) );
    // Debug level 4 applies only until the first discovery call, because both discover methods set
    // the shared context back to the error level.
    libusb_set_debug( sRefCtx.getValue( ), LogLevel.LIBUSB_LOG_LEVEL_DEBUG );

  }

  //////////////////////////////////////////////////////////////
  // Descriptor types.
  //////////////////////////////////////////////////////////////
  public static final int DESC_TYPE_DEVICE              =  0x01; 
  public static final int DESC_TYPE_CONFIG              =  0x02; 
  public static final int DESC_TYPE_STRING              =  0x03; 
  /**
   * The discovery parsers compare DESC_TYPE_INTERFACE and DESC_TYPE_ENDPOINT with the second byte
   * (the type byte) of each descriptor in the configuration blob.
   */
  public static final int DESC_TYPE_INTERFACE           =  0x04; 
  public static final int DESC_TYPE_ENDPOINT            =  0x05; 
  public static final int DESC_TYPE_DEVICE_QUALIFIER    =  0x06;
  public static final int DESC_TYPE_OTHER_SPEED_CONF    =  0x07;
  public static final int DESC_TYPE_INTERFACE_POWER     =  0x08;

  //////////////////////////////////////////////////////////////
  // Device class codes.
  //////////////////////////////////////////////////////////////
  public static final int CLASS_DEVICE             = 0x00;
  /**
   * These are unsigned values from 0 to 255, the same range as the interface class byte that
   * discoverByClass compares against its cls argument, so pass 0xff rather than -1.
   */
  public static final int CLASS_AUDIO              = 0x01;
  public static final int CLASS_CDC                = 0x02;
  public static final int CLASS_HID                = 0x03;
  public static final int CLASS_PHYSICAL           = 0x05;
  public static final int CLASS_IMAGE              = 0x06;
  public static final int CLASS_PRINTER            = 0x07;
  public static final int CLASS_MASS_STORAGE       = 0x08;
  public static final int CLASS_HUB                = 0x09;
  public static final int CLASS_CDC_DATA           = 0x0a;
  public static final int CLASS_SMART_CARD         = 0x0b;
  public static final int CLASS_SECURITY           = 0x0d;
  public static final int CLASS_VIDEO              = 0x0e;
  public static final int CLASS_HEALTHCARE         = 0x0f;
  public static final int CLASS_DIAG_DEVICE        = 0xdc;
  public static final int CLASS_WIRELESS           = 0xe0;
  public static final int CLASS_MISC               = 0xef;
  public static final int CLASS_APP_SPECIFIC       = 0xfe;
  public static final int CLASS_VEND_SPECIFIC      = 0xff;

  //Device subclass 
  public static final int SUB_CLASS_LOG_OUT        = 0x65;
  /**
   * Candidate values for the subCls argument of discoverByClass, which is compared with byte 6 of
   * an interface descriptor.
   */
  public static final int SUB_CLASS_COMM           = 0x66;
  public static final int SUB_CLASS_TRACE          = 0x67;

  /**
   * These are the same numbers as DESC_TYPE_* for types 1 to 5, but typed as byte to match the
   * byte-sized bDescriptorType fields of the structures below.
   */
  public static interface DescriptorType
  {
    public static final byte LIBUSB_DT_DEVICE = 0X01;
    public static final byte LIBUSB_DT_CONFIG = 0X02;
    public static final byte LIBUSB_DT_STRING = 0X03;
    /** See {@link libusb_interface_descriptor}. */
    public static final byte LIBUSB_DT_INTERFACE = 0X04;
    /** See {@link libusb_endpoint_descriptor}. */
    public static final byte LIBUSB_DT_ENDPOINT = 0X05;
    public static final byte LIBUSB_DT_HID = 0X21;
    public static final byte LIBUSB_DT_REPORT = 0X22;
    public static final byte LIBUSB_DT_PHYSICAL = 0X23;
    public static final byte LIBUSB_DT_HUB = 0X29;
    public static final byte LIBUSB_DT_SUPERSPEED_HUB = 0X2A;
  }

  /**
   * On success it returns 0 and writes the new context pointer into pCtx; callers pass
   * pCtx.getValue() to later calls.
   */
  public static native int libusb_init( PointerByReference pCtx );
  public static native void libusb_set_debug( Pointer ctx, int level );

  public static native Pointer libusb_error_name( int errorCode );
  /**
   * JNA builds a LibusbVersion from the returned native struct, which is why that class needs its
   * public no-argument constructor.
   */
  public static native LibusbVersion libusb_get_version( );

  public static native int libusb_clear_halt( Pointer ctx, byte endPoint );
  public static native int libusb_reset_device( Pointer ctx );

  /**
   * Returns the number of devices and stores a pointer to a native array of device pointers in
   * list; the callers read exactly that many entries with getPointerArray.
   */
  public static native int libusb_get_device_list( Pointer ctx, PointerByReference list );
  /**
   * A second argument of 0 frees only the array and does not unreference the devices, so device
   * pointers kept in DeviceInterface still refer to referenced devices.
   */
  public static native void libusb_free_device_list( Pointer list, int i );

  /**
   * The descriptor is allocated in Java; JNA passes its memory and reads the fields back after the
   * call, so the fields are valid only when the result is 0.
   */
  public static native int libusb_get_device_descriptor( Pointer ephemeral, UsbDeviceDescriptor pDescriptor );
  public static native int libusb_get_config_descriptor( Pointer ephemeralDevice, byte configIndex, PointerByReference configDescriptor );

  /**
   * On success it returns 0 and stores the device handle in pHandle; each successful open must be
   * matched by libusb_close.
   */
  public static native int libusb_open( Pointer ephemeralDevice, PointerByReference pHandle );
  public static native Pointer libusb_open_device_with_vid_pid( Pointer ctx, int vid, int pid );

  public static native int libusb_set_configuration( Pointer handle, int configuration );
  public static native int libusb_claim_interface( Pointer handle, int i );

  /**
   * Returns the number of bytes transferred, or a negative error code; the discover methods treat
   * any count other than the requested length as failure.
   */
  public static native int libusb_control_transfer( Pointer handle, byte requestType, byte request, short value, short index, ByteBuffer data, short length, int timeout );
  /**
   * Returns 0 on success and reports the bytes actually moved through transferred, which can be
   * fewer than length.
   */
  public static native int libusb_bulk_transfer( Pointer handle, byte endPoint, ByteBuffer data, int length, IntByReference transferred, int timeout );
  public static native int libusb_interrupt_transfer( Pointer handle, byte endpoint, ByteBuffer data, int length, IntByReference transferred, int timeout );

  public static native int libusb_release_interface( Pointer handle, int i );
  public static native void libusb_close( Pointer handle );
  public static native void libusb_exit( Pointer pCtx );

  public static native byte libusb_get_bus_number( Pointer ephemeral );
  public static native byte libusb_get_device_address( Pointer ephemeral );

  /**
   * <p>
   * Return codes. Success (0) or error ({@code <0}).
   * </p>
   * <p>
   * Functions which return an error code will either return {@link #LIBUSB_SUCCESS} for success or one of the below on
   * failure.
   * </p>
   * <p>
   * Error codes should always be <em>negative</em>.
   * </p>
   * <h5>See also:</h5>
   * <dl>
   * <dt>{@link LibUsb#libusb_error_name(int)}</dt>
   * <dd>Return a short description of an error code.</dd>
   * </dl>
   */
  public static class Result
  {
    /** Success (no error). */
    public static final int LIBUSB_SUCCESS = 0;
    /** Input/output error. */
    public static final int LIBUSB_ERROR_IO = -1;
    /** Invalid parameter. */
    public static final int LIBUSB_ERROR_INVALID_PARAM = -2;
    /** Access denied (insufficient permissions). */
    public static final int LIBUSB_ERROR_ACCESS = -3;
    /** No such device (it may have been disconnected). */
    public static final int LIBUSB_ERROR_NO_DEVICE = -4;
    /** Entity not found. */
    public static final int LIBUSB_ERROR_NOT_FOUND = -5;
    /** Resource busy. */
    public static final int LIBUSB_ERROR_BUSY = -6;
    /** Operation timed out. */
    public static final int LIBUSB_ERROR_TIMEOUT = -7;
    /** Overflow. */
    public static final int LIBUSB_ERROR_OVERFLOW = -8;
    /** Pipe error. */
    public static final int LIBUSB_ERROR_PIPE = -9;
    /** System call interrupted (perhaps due to signal). */
    public static final int LIBUSB_ERROR_INTERRUPTED = -10;
    /** Insufficient memory. */
    public static final int LIBUSB_ERROR_NO_MEM = -11;
    /** Operation not supported or unimplemented on this platform. */
    public static final int LIBUSB_ERROR_NOT_SUPPORTED = -12;
    /** Other error. */
    public static final int LIBUSB_ERROR_OTHER = -99;

    /**
     * Builds the constant's name plus the code in brackets: -7 gives "LIBUSB_ERROR_TIMEOUT [-7]".
     * A code not listed, such as a positive byte count, gives just "Unknown" with no number.
     */
    public static String getCodeString( int errorCode )
    {
      switch( errorCode )
      {
        case LIBUSB_SUCCESS: return "LIBUSB_SUCCESS [" + errorCode + "]";
        case LIBUSB_ERROR_IO: return "LIBUSB_ERROR_IO [" + errorCode + "]";
        case LIBUSB_ERROR_INVALID_PARAM: return "LIBUSB_ERROR_INVALID_PARAM [" + errorCode + "]";
        case LIBUSB_ERROR_ACCESS: return "LIBUSB_ERROR_ACCESS [" + errorCode + "]";
        case LIBUSB_ERROR_NO_DEVICE: return "LIBUSB_ERROR_NO_DEVICE [" + errorCode + "]";
        case LIBUSB_ERROR_NOT_FOUND: return "LIBUSB_ERROR_NOT_FOUND [" + errorCode + "]";
        case LIBUSB_ERROR_BUSY: return "LIBUSB_ERROR_BUSY [" + errorCode + "]";
        case LIBUSB_ERROR_TIMEOUT: return "LIBUSB_ERROR_TIMEOUT [" + errorCode + "]";
        case LIBUSB_ERROR_OVERFLOW: return "LIBUSB_ERROR_OVERFLOW [" + errorCode + "]";
        case LIBUSB_ERROR_PIPE: return "LIBUSB_ERROR_PIPE [" + errorCode + "]";
        case LIBUSB_ERROR_INTERRUPTED: return "LIBUSB_ERROR_INTERRUPTED [" + errorCode + "]";
        case LIBUSB_ERROR_NO_MEM: return "LIBUSB_ERROR_NO_MEM [" + errorCode + "]";
        case LIBUSB_ERROR_NOT_SUPPORTED: return "LIBUSB_ERROR_NOT_SUPPORTED [" + errorCode + "]";
        case LIBUSB_ERROR_OTHER: return "LIBUSB_ERROR_OTHER [" + errorCode + "]";
        default: return "Unknown";
      }
    }
  }

  /**
   * Mirrors libusb's interface descriptor struct; JNA places the fields in native memory in the
   * order getFieldOrder returns.
   */
  public class libusb_interface_descriptor extends Structure
  {
    /** Size of this descriptor. */
    public byte bLength;

    /** Descriptor type (must be {@code LIBUSB_DT_INTERFACE}. */
    public byte bDescriptorType;

    /** Number of this interface (zero-based). */
    public byte bInterfaceNumber;

    /** Value used to select this alternate setting for this interface. */
    public byte bAlternateSetting;

    /** Number of endpoints used by this interface (excluding endpoint 0). */
    public byte bNumEndpoints;

    /** USB device class code, or 0xFF for vendor-specific. */
    public byte bInterfaceClass;

    /** USB device subclass code, or 0xFF for vendor-specific. */
    public byte bInterfaceSubClass;

    /** USB device protocol code, or 0xFF for vendor-specific. */
    public byte bInterfaceProtocol;

    /** Index of string descriptor for this interface. */
    public byte iInterface;

    /** Array of endpoint descriptors. This length of this array is determined by the {@code bNumEndpoints} field. */
    public ByReference endpoint; /*libusb_endpoint_descriptor*/

    /**
     * Extra descriptors. If libusb encounters some descriptors which don't fit into the other fields of this
     * descriptor, it will store them here, and set the pointer to this array.
     */
    public Pointer extra;

    /** The length of the array pointed to by {@link #extra}. */
    public int extra_length;

    /**
     * JNA requires this list to name every public field, spelled exactly as declared and in C
     * layout order; adding a field without listing it here breaks the layout.
     */
    @Override
    protected List<String> getFieldOrder( )
    {
      return Arrays.asList( "bLength",
        "bDescriptorType",
        "bInterfaceNumber",
        "bAlternateSetting",
        "bNumEndpoints",
        "bInterfaceClass",
        "bInterfaceSubClass",
        "bInterfaceProtocol",
        "iInterface",
        "endpoint",
        "extra",
        "extra_length" );
    }

  }

  /**
   * Mirrors libusb's endpoint descriptor struct, including the two trailing audio-only bytes, so
   * the native size and offsets line up.
   */
  public class libusb_endpoint_descriptor extends Structure
  {
    /** Size of this descriptor. */
    public byte bLength;

    /** Descriptor type (must be {@code LIBUSB_DT_ENDPOINT}). */
    public byte bDescriptorType;

    /** The address of the endpoint described by this descriptor. */
    public byte bEndpointAddress;

    /** The attributes of the endpoint. */
    public byte bmAttributes;

    /** Maximum packet size this endpoint is capable of sending/receiving. */
    public short wMaxPacketSize;

    /** Interval for polling endpoint for data transfers. */
    public byte bInterval;

    /**
     * For audio devices only: the rate at which synchronization feedback is provided.
     */

    public byte bRefresh;

    /**
     * For audio devices only: the address of the synch endpoint.
     */
    public byte bSynchAddress;

    /**
     * Extra descriptors. If libusb encounters some descriptors which don't fit into the other fields of this
     * descriptor, it will store them here, and set the pointer to this array.
     */

    public Pointer extra;

    /** The length of the array pointed to by {@link #extra}. */
    public int extra_length;

    /**
     * The order must match the C struct, because JNA derives each field's offset and padding from
     * it.
     */
    @Override
    protected List<String> getFieldOrder( )
    {
      return Arrays.asList( "bLength",
        "bDescriptorType",
        "bEndpointAddress",
        "bmAttributes",
        "wMaxPacketSize",
        "bInterval",
        "bRefresh",
        "bSynchAddress",
        "extra",
        "extra_length" );
    }

  }

  /**
   * Filled by libusb_get_device_descriptor. The 16-bit fields are Java shorts, so an ID above
   * 0x7FFF reads as negative, and comparisons with int IDs need a (short) cast.
   */
  public static class UsbDeviceDescriptor extends Structure
  {
    public byte bLength; //18
    public byte bDescriptorType; //1
    public short bcdUSB;
    public byte bDeviceClass;
    public byte bDeviceSubClass;
    public byte bDeviceProtocol;
    public byte bMaxPacketSize0;
    public short idVendor;
    public short idProduct;
    public short bcdDevice;
    public byte iManufacturer;
    public byte iProduct;
    public byte iSerialNumber;
    public byte bNumConfigurations;

    /**
     * For a Short argument, %X formats a negative value as unsigned 16-bit, so idProduct 0xABCD,
     * held as -21555, prints as "ABCD".
     */
    public String toString( )
    {
      return String.format( "%04X:%04X", idVendor, idProduct );
    }

    /**
     * Ordered as in the USB device descriptor, so the layout matches the 18 bytes libusb writes.
     */
    @Override
    protected List<String> getFieldOrder( )
    {
      return Arrays.asList( "bLength",
        "bDescriptorType",
        "bcdUSB",
        "bDeviceClass",
        "bDeviceSubClass",
        "bDeviceProtocol",
        "bMaxPacketSize0",
        "idVendor",
        "idProduct",
        "bcdDevice",
        "iManufacturer",
        "iProduct",
        "iSerialNumber",
        "bNumConfigurations" );
    }

  }

  /**
   * Four 16-bit fields in the order of libusb's version struct; toString joins them with dots.
   */
  public static class LibusbVersion extends Structure
  {
    public short major;
    public short minor;
    public short micro;
    public short nano;

    /**
     * JNA calls this constructor when it builds a LibusbVersion from a native return value.
     */
    public LibusbVersion( )
    {
      super( );
    }

    public LibusbVersion( short major, short minor, short micro, short nano )
    {
      super( );
      this.major = major;
      this.minor = minor;
      this.micro = micro;
      this.nano = nano;
    }

    public String toString( )
    {
      return major + "." + minor + "." + micro + "." + nano;
    }

    @Override
    protected List<String> getFieldOrder( )
    {
      return Arrays.asList( "major", "minor", "micro", "nano" );
    }
  }

  /**
   * Values for libusb_set_debug; the static initializer uses DEBUG, and the discover methods use
   * ERROR.
   */
  public interface LogLevel
  {
    /** ({@code 0}) No messages are ever printed by the library (default) */
    public static final int LIBUSB_LOG_LEVEL_NONE = 0;

    /** ({@code 1}) Error messages are printed to {@code stderr} */
    public static final int LIBUSB_LOG_LEVEL_ERROR = 1;

    /** ({@code 2}) Warning and error messages are printed to {@code stderr} */
    public static final int LIBUSB_LOG_LEVEL_WARNING = 2;

    /** ({@code 3}) Informational messages are printed to {@code stdout}, warning and error messages are printed to
     * {@code stderr} */
    public static final int LIBUSB_LOG_LEVEL_INFO = 3;

    /** ({@code 4}) Debug and informational messages are printed to {@code stdout}, warnings and errors to
     * {@code stderr} */
    public static final int LIBUSB_LOG_LEVEL_DEBUG = 4;
  }

  /**
   * One record per interface descriptor found. It holds the device pointer from the device list
   * rather than an open handle, because the handle is closed before the record is returned.
   */
  public static class DeviceInterface
  {
    Pointer mDevice;
    UsbDeviceDescriptor mDescriptor;
    int mIface;
    List<Endpoint> mEndPoints;

    public DeviceInterface( Pointer device, UsbDeviceDescriptor descriptor, int iface, List<Endpoint> endPoints )
    {
      mDevice = device;
      mDescriptor = descriptor;
      mIface = iface;
      mEndPoints = endPoints;
    }

    public Pointer getDevice( )
    {
      return mDevice;
    }

    public void setDevice( Pointer device )
    {
      this.mDevice = device;
    }

    public UsbDeviceDescriptor getDescriptor( )
    {
      return mDescriptor;
    }

    public void setDescriptor( UsbDeviceDescriptor descriptor )
    {
      this.mDescriptor = descriptor;
    }

    public int getIface( )
    {
      return mIface;
    }

    public void setIface( int iface )
    {
      this.mIface = iface;
    }

    public List<Endpoint> getEndPoints( )
    {
      return mEndPoints;
    }

    public void setEndPoints( List<Endpoint> endPoints )
    {
      this.mEndPoints = endPoints;
    }

    public String toString( )
    {
      String str = "";
      // Uses the same %04X short formatting as the descriptor, so negative IDs print unsigned, for
      // example "VID:1234,PID:ABCD,Iface:2".
      str += String.format( "VID:%04X,PID:%04X,Iface:%d", mDescriptor.idVendor, mDescriptor.idProduct, mIface );
      return str;
    }

  }

  /**
   * Opens each device whose IDs match and returns one record for every interface descriptor in
   * configuration 0, so each alternate setting adds its own entry and can repeat an interface
   * number.
   */
  public static List<DeviceInterface> discoverByVidPid( int vid, int pid )
  {
    List<DeviceInterface> ifaces = new ArrayList<>( );

    // Changes the log level of the shared context for every later call as well, not just this one.
    libusb_set_debug( sRefCtx.getValue( ), LogLevel.LIBUSB_LOG_LEVEL_ERROR );

    PointerByReference refDevices = new PointerByReference( );
    int count = libusb_get_device_list( sRefCtx.getValue( ), refDevices );
    Pointer[] devices = refDevices.getValue( ).getPointerArray( 0, count );
    for( Pointer device : devices )
    {
      UsbDeviceDescriptor descriptor = new UsbDeviceDescriptor( );
      int r = libusb_get_device_descriptor( device, descriptor );
      if( r != 0 )
      {
        System.out.println( "libusb_get_device_descriptor error " + r );
        continue;
      }

      // Casting the arguments to short matches the signed fields: pid 0xABCD becomes -21555, which
      // equals idProduct read from a device reporting 0xABCD.
      if( (short)vid != descriptor.idVendor || (short)pid != descriptor.idProduct )
        continue;

      PointerByReference refHandle = new PointerByReference( );
      // A device that cannot be opened, for example because access is denied, is skipped with no
      // message.
      r = libusb_open( device, refHandle );
      if( r != 0 )
        continue;

      // GET_DESCRIPTOR(CONFIGURATION) header first, to learn the total length
      byte[] buff = new byte[9];
      // Request type 0x80 is a standard device-to-host request and 6 is GET_DESCRIPTOR. wValue
      // 0x0200 selects descriptor type 2 (configuration) in the high byte and index 0 in the low
      // byte, with a 100 ms timeout.
      r = libusb_control_transfer( refHandle.getValue( ), (byte)0x80, (byte)6, (short)0x0200, (short)0, ByteBuffer.wrap( buff ), (short)buff.length, 100 );
      // The handle is closed before skipping so that a failed read does not leave the device open.
      if( r != buff.length )
      {
        libusb_close( refHandle.getValue( ) );
        continue;
      }

      // Bytes 2 and 3 of the header hold wTotalLength, the size of the configuration descriptor
      // plus all descriptors after it; for example 9 config + 9 interface + 7 + 7 endpoint bytes =
      // 32.
      int configSize = Converter.getU16( buff, 2 );

      buff = new byte[configSize];
      // Repeats the same request with the full length, so the buffer holds the header followed by
      // every interface and endpoint descriptor.
      r = libusb_control_transfer( refHandle.getValue( ), (byte)0x80, (byte)6, (short)0x0200, (short)0, ByteBuffer.wrap( buff ), (short)buff.length, 100 );
      if( r != buff.length )
      {
        libusb_close( refHandle.getValue( ) );
        continue;
      }

      int iface = -1;
      // Every descriptor starts with its length byte and its type byte; the i + 1 check makes sure
      // both can be read before the next jump of len bytes.
      for( int i = 0; i + 1 < buff.length; )
      {
        int len = Converter.getU8( buff[i] );
        int type = Converter.getU8( buff[i + 1] );
        // A zero length would stop i from advancing and the loop would never end, so parsing stops
        // there.
        if( len == 0 )
          break;

        if( type == DESC_TYPE_INTERFACE )
        {
          List<Endpoint> eps = new ArrayList<>( );

          // Byte 2 of an interface descriptor is bInterfaceNumber.
          iface = Converter.getU8( buff[i + 2] );

          // Steps past the interface descriptor and collects the endpoint descriptors that follow
          // it, until the next interface descriptor or the end of the buffer.
          i += len;
          while( i < buff.length )
          {
            len = Converter.getU8( buff[i] );
            type = Converter.getU8( buff[i + 1] );
            if( len == 0 )
              break;

            if( type == DESC_TYPE_ENDPOINT )
            {
              int addr = Converter.getU8( buff[i + 2] );
              int attr = Converter.getU8( buff[i + 3] );
              // An endpoint descriptor holds the address at byte 2, the attributes at byte 3,
              // wMaxPacketSize at bytes 4 to 5 and bInterval at byte 6.
              int maxPktSize = Converter.getU16( buff, i + 4 );

              int interval = Converter.getU8( buff[i + 6] );
              eps.add( new Endpoint( addr, attr, maxPktSize, interval ) );
            }
            else if( type == DESC_TYPE_INTERFACE )
            {
              // Leaves i pointing at the next interface descriptor. With interfaces at offsets 9
              // and 32 and endpoints at 18 and 25, the inner loop stops at 32, and the continue
              // below makes the outer loop read 32 as a new interface.
              break;
            }
            i += len;
          }

          System.out.println( String.format( "Found interface #%d", iface ) );
          ifaces.add( new DeviceInterface( device, descriptor, iface, eps ) );
          // Skips the i += len below, which would otherwise step over the interface descriptor the
          // inner loop stopped on.
          continue;
        }
        i += len;
      }

      // The records hold the device pointer and no open handle, so a caller must open the device
      // again to use it.
      libusb_close( refHandle.getValue( ) );
    }

    libusb_free_device_list( refDevices.getValue( ), 0 );

    return ifaces;
  }

  /**
   * Like discoverByVidPid, but it opens every listed device and keeps at most one record per
   * device: the first interface whose class byte (offset 5) equals cls and whose subclass byte
   * (offset 6) equals subCls.
   */
  public static List<DeviceInterface> discoverByClass( int cls, int subCls )
  {
    List<DeviceInterface> ifaces = new ArrayList<>( );

    libusb_set_debug( sRefCtx.getValue( ), LogLevel.LIBUSB_LOG_LEVEL_ERROR );

    PointerByReference refDevices = new PointerByReference( );
    int count = libusb_get_device_list( sRefCtx.getValue( ), refDevices );
    Pointer[] devices = refDevices.getValue( ).getPointerArray( 0, count );
    for( Pointer device : devices )
    {
      UsbDeviceDescriptor descriptor = new UsbDeviceDescriptor( );
      int r = libusb_get_device_descriptor( device, descriptor );
      if( r != 0 )
      {
        System.out.println( "libusb_get_device_descriptor error " + r );
        continue;
      }

      PointerByReference refHandle = new PointerByReference( );
      r = libusb_open( device, refHandle );
      if( r != 0 )
        continue;

      byte[] buff = new byte[9];
      r = libusb_control_transfer( refHandle.getValue( ), (byte)0x80, (byte)6, (short)0x0200, (short)0, ByteBuffer.wrap( buff ), (short)buff.length, 100 );
      if( r != buff.length )
      {
        libusb_close( refHandle.getValue( ) );
        continue;
      }

      int configSize = Converter.getU16( buff, 2 );

      buff = new byte[configSize];
      r = libusb_control_transfer( refHandle.getValue( ), (byte)0x80, (byte)6, (short)0x0200, (short)0, ByteBuffer.wrap( buff ), (short)buff.length, 100 );
      if( r != buff.length )
      {
        libusb_close( refHandle.getValue( ) );
        continue;
      }

      int iface = -1;
      // found ends the outer loop after the first match, and eps collects only the endpoints of
      // that match.
      boolean found = false;
      List<Endpoint> eps = new ArrayList<>( );
      for( int i = 0; i + 1 < buff.length && !found; )
      {
        int len = Converter.getU8( buff[i] );
        int type = Converter.getU8( buff[i + 1] );
        if( len == 0 )
          break;

        if( type == DESC_TYPE_INTERFACE )
        {
          //check class and subclass
          if( Converter.getU8( buff[i + 5] ) == cls && Converter.getU8( buff[i + 6] ) == subCls )
          {
            iface = Converter.getU8( buff[i + 2] );

            i += len;
            found = true;

            while( i < buff.length )
            {
              len = Converter.getU8( buff[i] );
              type = Converter.getU8( buff[i + 1] );
              if( len == 0 )
                break;

              if( type == DESC_TYPE_ENDPOINT )
              {
                int addr = Converter.getU8( buff[i + 2] );
                int attr = Converter.getU8( buff[i + 3] );
                int maxPktSize = Converter.getU16( buff, i + 4 );

                int interval = Converter.getU8( buff[i + 6] );
                eps.add( new Endpoint( addr, attr, maxPktSize, interval ) );
              }
              else if( type == DESC_TYPE_INTERFACE )
              {
                break;
              }
              i += len;
            }
            // Skips i += len; the loop condition then sees found and ends.
            continue;
          }
        }
        i += len;
      }

      // A device with no matching interface is closed and produces no record.
      if( !found )
      {
        libusb_close( refHandle.getValue( ) );
        continue;
      }

      System.out.println( String.format( "Found interface #%d", iface ) );
      ifaces.add( new DeviceInterface( device, descriptor, iface, eps ) );
      libusb_close( refHandle.getValue( ) );
    }

    libusb_free_device_list( refDevices.getValue( ), 0 );

    return ifaces;
  }

  /**
   * Test entry point.
   *
   * @param args command line arguments.
   */
  public static void main( String[] args )
  {
    // Uses its own context in refCtx, separate from sRefCtx, although the static initializer has
    // already run. For the one matching device it sets configuration 1, claims interface 0, then
    // writes and reads 6 bytes twice, closing the handle on any failure.
    try
    {
      LibusbVersion r = libusb_get_version( );
      System.out.println( "Libusb version = " + r );

      PointerByReference refCtx = new PointerByReference( );
      int res = libusb_init( refCtx );
      if( res != 0 )
        return;

      PointerByReference refDevices = new PointerByReference( );
      int count = libusb_get_device_list( refCtx.getValue( ), refDevices );
      Pointer[] devices = refDevices.getValue( ).getPointerArray( 0, count );
      for( Pointer device : devices )
      {
        UsbDeviceDescriptor descriptor = new UsbDeviceDescriptor( );
        res = libusb_get_device_descriptor( device, descriptor );
        if( res != 0 )
        {
          System.out.println( "libusb_get_device_descriptor error " + res );
          continue;
        }

        System.out.println( String.format( "Found VID:0x%04X - PID:0x%04X", descriptor.idVendor, descriptor.idProduct ) );

        PointerByReference refHandle = new PointerByReference( );
        // 0x0483 fits in a short, but 0xABCD does not, so without the cast idProduct, which is
        // negative, would never equal it.
        if( descriptor.idVendor == 0x0483 && descriptor.idProduct == (short)0xABCD )
        {
          res = libusb_open( device, refHandle );
          if( res != 0 )
            System.out.println( "libusb_open error " + res );
          else
          {
            System.out.println( String.format( "Open succes 0x%04X:0x%04X", descriptor.idVendor, descriptor.idProduct ) );

            res = libusb_set_configuration( refHandle.getValue( ), 1 );

            if( res != 0 )
            {
              System.out.println( "libusb_set_configuration error " + res );
              libusb_close( refHandle.getValue( ) );
            }
            else
            {
              res = libusb_claim_interface( refHandle.getValue( ), 0 );
              if( res != 0 )
              {
                System.out.println( "libusb_claim_interface error " + res );
                libusb_close( refHandle.getValue( ) );
              }
              else
              {
                byte[] buff1 = new byte[] { 0x10, 0x11, 0x12, 0x13, 0x14, 0x15 };
                IntByReference datalen = new IntByReference( );

                // Endpoint 0x01 has bit 7 clear, so it is OUT (host to device); 0x81 has bit 7
                // set, so it is IN on the same endpoint number.
                res = libusb_bulk_transfer( refHandle.getValue( ), (byte)0x01, ByteBuffer.wrap( buff1 ), buff1.length, datalen, 1000 );
                if( res != 0 )
                {
                  System.out.println( "libusb_bulk_transfer out1 error " + res );
                  libusb_close( refHandle.getValue( ) );
                }
                else
                {
                  // Reads into the same buff1, overwriting the bytes just sent; datalen receives
                  // how many bytes arrived.
                  res = libusb_bulk_transfer( refHandle.getValue( ), (byte)0x81, ByteBuffer.wrap( buff1 ), buff1.length, datalen, 1000 );
                  if( res != 0 )
                  {
                    System.out.println( "libusb_bulk_transfer in1 error " + res );
                    libusb_close( refHandle.getValue( ) );
                  }
                  else
                  {
                    res = libusb_bulk_transfer( refHandle.getValue( ), (byte)0x01, ByteBuffer.wrap( buff1 ), buff1.length, datalen, 1000 );
                    if( res != 0 )
                    {
                      System.out.println( "libusb_bulk_transfer out2 error " + res );
                      libusb_close( refHandle.getValue( ) );
                    }
                    else
                    {
                      res = libusb_bulk_transfer( refHandle.getValue( ), (byte)0x81, ByteBuffer.wrap( buff1 ), buff1.length, datalen, 1000 );
                      if( res != 0 )
                      {
                        System.out.println( "libusb_bulk_transfer in2 error " + res );
                        libusb_close( refHandle.getValue( ) );
                      }
                      else
                      {
                        libusb_close( refHandle.getValue( ) );
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }

      // Passing 0 frees only the list array; the context is then released by libusb_exit.
      libusb_free_device_list( refDevices.getValue( ), 0 );

      libusb_exit( refCtx.getValue( ) );
    }
    catch( Exception e )
    {
      e.printStackTrace( );
    }
  }
}
