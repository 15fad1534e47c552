package uk.dorratra.dinkeydongle;

/** Java interface to the Dinkey Pro dongle.
  */
public class DinkeyPro
{
  public int seed1,
             seed2,
             function,
             flags,
             execs_decrement,
             data_crypt_key_num,
             rw_offset,
             rw_length;
  /**
   * 256 bytes, matching the licence-name slot at 44+java64 up to 299+java64, just before var_a at
   * 300+java64.
   */
  private byte _alt_licence_name[] = new byte[256];
  public int var_a,
             var_b,
             var_c,
             var_d,
             var_e,
             var_f,
             var_g,
             var_h,
             alg_number,
             ret_code,
             ext_err,
             type,
             model,
             sdsn;
  /**
   * 12 bytes, matching the slot from 356+java64 to 367+java64; only the first 8 are read back as
   * text.
   */
  private byte _prodcode[] /* maxlength=8 bytes */ = new byte[12];
  public long dongle_number;
  public int update_number;
  public long data_area_size;
  public int max_alg_num,
             execs,
             exp_day,
             exp_month,
             exp_year;
  public long features;
  public int net_users,
             alg_answer;
  public long fd_capacity;
  private byte _fd_drive[] /* maxlength=128 bytes */ = new byte[128];
  public String[] licenceNames,
/** Logged on user name.
    */
                  userNames,
/** Computer name of remote computer.
    */
                  computerNames,
/** IP address of remote computer.
    */
                  ipAddresses;
  public int num_net_users,
             extended_error;

  /* Call types */
  /** Perform a protection check.
    */
  public static final int PROTECTION_CHECK       = 1;
/** Execute an algorithm on the dongle.
    */
  public static final int EXECUTE_ALGORITHM      = 2;
/** Write some data to the Dinkey's data area.
    */
  public static final int WRITE_DATA_AREA        = 3;
/** Read some data from the Dinkey's data area.
    */
  public static final int READ_DATA_AREA         = 4;
/** Encrypt a piece of user data.
    */
  public static final int ENCRYPT_USER_DATA      = 5;
/** Decrypt a piece of user data.
    */
  public static final int DECRYPT_USER_DATA      = 6;
/** Perform a quick check to see whether the dongle is present.
    */
  public static final int FAST_PRESENCE_CHECK    = 7;

  /* Option flags */
  /** Decrement the execution count by one.
    */
  public static final int DEC_ONE_EXEC           = 0x01;
/** Decrement the execution count by more than one.
    */
  public static final int DEC_MANY_EXECS         = 0x02;
/** Start a network connection.
    */
  public static final int START_NET_USER         = 0x04;
/** End a network connection.
    */
  public static final int STOP_NET_USER          = 0x08;
/** Use the "function" field as an argument.
    */
  public static final int USE_FUNCTION_ARGUMENT  = 0x10;
/** When searching for a Dinkey to communicate with, search the local
    * machine first, then the network.
    */
  public static final int CHECK_LOCAL_FIRST      = 0x20;
/** When searching for a Dinkey to communicate with, search the network
    * first, then the local machine.
    */
  public static final int CHECK_NETWORK_FIRST    = 0x40;
/** Use the alternate licence name set with {@link #SetAltLicenceName}.
    */
  public static final int USE_ALT_LICENCE_NAME   = 0x80;
/** Don't set the max-days expiry date.
    */
  public static final int DONT_SET_MAXDAYS_EXPIRY= 0x100;
/** Only accept a Dinkey whose number matches dongle_number.
    */
  public static final int MATCH_DONGLE_NUMBER    = 0x200;

  /** Size of the DRIS byte array passed to the native library. */
  public static int dris_size;
  /** Extra offset of the fields after the licence name in the 64-bit layout. */
  private static int java64;

  /* Load the system library. Prefix - "DPJava" for the O/S path, or
     "C:\Vendor\Suite\java\DPJava" for the hard path.*/
  static
  {
    String libName;
    // Only the VM name decides the layout: a name containing "64-bit" selects the 64-bit library
    // and a record 4 bytes longer, with every field from the licence name onward shifted by 4.
    String vmName = System.getProperty("java.vm.name").toLowerCase();
    if (vmName.indexOf("64-bit") != -1)
    {
      libName = "DPJava64";
      // 548 is 544 plus the 4-byte shift; on both layouts the 128-byte drive name ends exactly at
      // dris_size (416+0+128 = 544, 416+4+128 = 548).
      dris_size = 548;
      java64 = 4;
    }
    else
    {
      libName = "DPJava";
      dris_size = 544;
      java64 = 0;
    }

    try
    {
      // This runs in the static initializer, so when neither the OS path nor the fixed Windows
      // path loads, the whole JVM exits before any DinkeyPro can be built.
      System.loadLibrary(libName);
    }
    catch (UnsatisfiedLinkError e)
    {
      System.out.println("Error - could not find library " + libName);
      String osName = System.getProperty("os.name").toLowerCase();
      if ((osName.indexOf("win") >= 0))
      {
        System.out.println("Try loading it from Vendor");
        try
        {
          System.load("C:\\Vendor\\Suite\\java\\" + libName + ".dll");
        }
        catch (UnsatisfiedLinkError er)
        {
          System.out.println("Windows exit");
          System.exit(1);
        }
      }
      else
      {
        System.out.println("Exiting");
        System.exit(1);
      }
    }
  }

  /** Sets the alternate licence name, stored as a zero-terminated byte string.
   */
  public void SetAltLicenceName(StringBuffer alt_licence_name)
  {
    int i;
    // Each char keeps only its low 8 bits; an empty name just writes the terminator at index 0,
    // and a 255-character name fills the buffer with its terminator at 255.
    for (i=0; i<alt_licence_name.length(); i++)
      _alt_licence_name[i] = (byte)alt_licence_name.charAt(i);
    _alt_licence_name[i] = (byte)0;
  }

  /** Returns the Dinkey's product code.
    */
  public StringBuffer GetProdCode()
  {
    StringBuffer prodcode = new StringBuffer();
    int i;

    // Stops at the first zero byte or after 8 bytes, so an 8-byte code needs no terminator.
    for (i=0; (i<8)&&(_prodcode[i]!=0); i++)
      prodcode.append((char)_prodcode[i]);

    return prodcode;
  }

  /** Returns the Dinkey's FD drive name.
    */
  public StringBuffer GetFDDrive()
  {
    StringBuffer fd_drive = new StringBuffer();
    int i;

    for (i=0; (i<128)&&(_fd_drive[i]!=0); i++)
      fd_drive.append((char)_fd_drive[i]);

    return fd_drive;
  }

  /** Performs an operation on the current Dinkey.
    * @param data The data to write to the Dinkey's data area, or to read into.
    * @return The return code of the native call.
    */
  public int DDProtCheck(byte[] data)
  {
    byte[] temp = new byte[dris_size];
    // Every public field is packed in, and all of them are then overwritten from what the native
    // call leaves in the record, inputs included.
    DrisToByteArray(temp);
    // This local shadows the ret_code field: the method returns the native result, while the field
    // gets the value copied back from the record.
    int ret_code = DDProtCheckJava(temp, data);
    ByteArrayToDris(temp);
    return ret_code;
  }

  private static native int DDProtCheckJava(byte[] dris, byte[] data);

   /** Reads the list of users with copies of a licence.
     * @return The return code of the native call.
     * @param dinkey The dinkey to read (must be in network mode first)
     * @param licenceName the name of the licence to read (without the service name).
     * @param maxnum size of the dinkey arrays.
     */
  public static native int DDGetNetUserList(DinkeyPro dinkey, String licenceName, int maxnum);

  private static int Get4Bytes(byte[] data, int offset)
  {
    // Little-endian: bytes 01 02 00 00 give 513. A top byte of 0x80 or more overflows into the
    // sign, so FF FF FF FF gives -1, and the long fields receive such values sign-extended.
    return (data[offset  ]&0xff) +
          ((data[offset+1]&0xff)*256) +
          ((data[offset+2]&0xff)*256*256) +
          ((data[offset+3]&0xff)*256*256*256);
  }

  private static void Set4Bytes(byte[] data, int offset, int value)
  {
    // Inverse of Get4Bytes: 513 is written as 01 02 00 00.
    data[offset  ] = (byte)( value     &0xff);
    data[offset+1] = (byte)((value>> 8)&0xff);
    data[offset+2] = (byte)((value>>16)&0xff);
    data[offset+3] = (byte)((value>>24)&0xff);
  }

  /** Sets four ints in an int array to the bytes of an int, low byte first.
   */
  public static void Set4Ints(int[] data, int offset, int value)
  {
    // Each slot holds 0 to 255; 0x12345678 becomes 0x78, 0x56, 0x34, 0x12.
    data[offset  ] = value&0xff;
    data[offset+1] = (value>> 8)&0xff;
    data[offset+2] = (value>>16)&0xff;
    data[offset+3] = (value>>24)&0xff;
  }

  /** Copies data from the dris array to the object.
    * @param data The new DRIS data.
    */
  public void ByteArrayToDris(byte[] data)
  {
    // Bytes 0 to 7, the header and the length, are never read back.
    seed1              = Get4Bytes(data, 8               );
    seed2              = Get4Bytes(data, 12              );
    function           = Get4Bytes(data, 16              );
    flags              = Get4Bytes(data, 20              );
    execs_decrement    = Get4Bytes(data, 24              );
    data_crypt_key_num = Get4Bytes(data, 28              );
    rw_offset          = Get4Bytes(data, 32              );
    rw_length          = Get4Bytes(data, 36              );
    for (int i=0; i<256; i++)
      this._alt_licence_name[i] = data[44+java64+i];
    var_a              = Get4Bytes(data, 300+java64      );
    var_b              = Get4Bytes(data, 304+java64      );
    var_c              = Get4Bytes(data, 308+java64      );
    var_d              = Get4Bytes(data, 312+java64      );
    var_e              = Get4Bytes(data, 316+java64      );
    var_f              = Get4Bytes(data, 320+java64      );
    var_g              = Get4Bytes(data, 324+java64      );
    var_h              = Get4Bytes(data, 328+java64      );
    alg_number         = Get4Bytes(data, 332+java64      );
    ret_code           = Get4Bytes(data, 336+java64      );
    ext_err            = Get4Bytes(data, 340+java64      );
    type               = Get4Bytes(data, 344+java64      );
    model              = Get4Bytes(data, 348+java64      );
    sdsn               = Get4Bytes(data, 352+java64      );
    for (int i=0; i<8; i++)
      this._prodcode[i] = data[356+java64+i];
    // The (int) casts when packing keep only the low 32 bits of these long fields.
    dongle_number      = Get4Bytes(data, 368+java64      );
    update_number      = Get4Bytes(data, 372+java64      );
    data_area_size     = Get4Bytes(data, 376+java64      );
    max_alg_num        = Get4Bytes(data, 380+java64      );
    execs              = Get4Bytes(data, 384+java64      );
    exp_day            = Get4Bytes(data, 388+java64      );
    exp_month          = Get4Bytes(data, 392+java64      );
    exp_year           = Get4Bytes(data, 396+java64      );
    features           = Get4Bytes(data, 400+java64      );
    net_users          = Get4Bytes(data, 404+java64      );
    alg_answer         = Get4Bytes(data, 408+java64      );
    fd_capacity        = Get4Bytes(data, 412+java64      );
    for (int i=0; i<128; i++)
      this._fd_drive[i] = data[416+java64+i];
  }

  /** Copies data from the object to the dris array.
    * @param data The array to fill with the DRIS data.
    */
  public void DrisToByteArray(byte[] data)
  {
    int i;
    // fill unused bytes with random padding
    for (i=0; i<data.length; i++)
      data[i] = (byte)(Math.random()*127);
    // "DRIS" header
    data[0]=68;
    data[1]=82;
    data[2]=73;
    data[3]=83;
    // The native side receives the record length, which differs between the two layouts.
    Set4Bytes(data, 4, dris_size);
    Set4Bytes(data, 8, seed1);
    Set4Bytes(data, 12, seed2);
    Set4Bytes(data, 16, function);
    Set4Bytes(data, 20, flags);
    Set4Bytes(data, 24, execs_decrement);
    Set4Bytes(data, 28, data_crypt_key_num);
    Set4Bytes(data, 32, rw_offset);
    Set4Bytes(data, 36, rw_length);
    for (i=0; i<256; i++)
      data[44+java64+i] = this._alt_licence_name[i];
    Set4Bytes(data, 300+java64, var_a);
    Set4Bytes(data, 304+java64, var_b);
    Set4Bytes(data, 308+java64, var_c);
    Set4Bytes(data, 312+java64, var_d);
    Set4Bytes(data, 316+java64, var_e);
    Set4Bytes(data, 320+java64, var_f);
    Set4Bytes(data, 324+java64, var_g);
    Set4Bytes(data, 328+java64, var_h);
    Set4Bytes(data, 332+java64, alg_number);
    Set4Bytes(data, 336+java64, ret_code);
    Set4Bytes(data, 340+java64, ext_err);
    Set4Bytes(data, 344+java64, type);
    Set4Bytes(data, 348+java64, model);
    Set4Bytes(data, 352+java64, sdsn);
    for (i=0; i<12; i++)
      data[356+java64+i] = this._prodcode[i];
    Set4Bytes(data, 368+java64, (int)dongle_number);
    Set4Bytes(data, 372+java64, update_number);
    Set4Bytes(data, 376+java64, (int)data_area_size);
    Set4Bytes(data, 380+java64, max_alg_num);
    Set4Bytes(data, 384+java64, execs);
    Set4Bytes(data, 388+java64, exp_day);
    Set4Bytes(data, 392+java64, exp_month);
    Set4Bytes(data, 396+java64, exp_year);
    Set4Bytes(data, 400+java64, (int)features);
    Set4Bytes(data, 404+java64, net_users);
    Set4Bytes(data, 408+java64, alg_answer);
    Set4Bytes(data, 412+java64, (int)fd_capacity);
    for (i=0; i<128; i++)
      data[416+java64+i] = this._fd_drive[i];
  }

  /** Fills all fields with random data.
    */
  public void reset()
  {
    byte[] temp = new byte[DinkeyPro.dris_size];
    int i;
    // A new object therefore starts with random field values, not zeros, so every input a call
    // uses has to be set before DDProtCheck.
    for (i=0; i<temp.length; i++)
      temp[i] = (byte)(Math.random()*127);
    ByteArrayToDris(temp);
  }

  /** Constructor: Create a Dinkey Pro object.
    */
  public DinkeyPro()
  {
    reset();
  }
}
