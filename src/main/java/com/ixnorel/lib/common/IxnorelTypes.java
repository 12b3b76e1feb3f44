/*
 * Describes each supported device model as an enum constant holding its VID, PID and MI strings,
 * product code, bootloader id, bundled Modbus table and, for most models, boot and main firmware
 * images loaded from classpath resources. Static lookups turn a VID/PID/MI string, a bootloader id
 * or a model name into a constant, falling back to UNDEFINED. A shared brand setting chooses which
 * user manual and front image each device resolves to. Firmware images are parsed and copied to
 * the temp directory inside the constant arguments, so the first use of Device does all of that
 * work at once.
 */
package com.ixnorel.lib.common;

import com.pelderen.lib.Converter;
import com.pelderen.lib.FileExtractor;
import com.ixnorel.lib.common.model.Brand;
import com.ixnorel.lib.modbus.model.Firmware;
import com.ixnorel.lib.modbus.model.ModbusIdentification;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.TreeMap;

public class IxnorelTypes {
    /**
     * Constants are built before the static blocks below run, so the constructor cannot use the
     * lookup maps; the maps are filled afterwards from values() in declaration order.
     */
    public enum Device {
        PS50(new String[] {"PS50-24", "PS50-48"}, "", "", "", 0, 0, "Ps50", null, null),
        SBP200L(new String[] {"SBP200L"}, "", "", "", 0x00, 0x100, "Sbp200l",
				new FwInfo("sbp200l-bootloader-rel.hex", 0x08000000, 0x120, 0x1800),
				new FwInfo("sbp200l-bl-rel.hex", 0x08001800, 0x120, 0xD400)),
        DCW20(new String[] {"DCW20"}, "A123", "1977", "00", 908, 0x110, "Dcw20",
				new FwInfo("dcw20-bootloader-rel.hex", 0x08000000, 0x188, 0x8000),
				new FwInfo("dcw20-bl-rel.hex", 0x08008000, 0x188, 0x30000)),
        MODUS(new String[] {"MODUS"}, "A123", "1978", "00", 0, 0, "Modus", null, null),
        NEF210(new String[] {"NEF210"}, "A123", "1979", "00", 909, 0x120, "Nef210",
				new FwInfo("nef210-bootloader-rel.hex", 0x08000000, 0x188, 0x5000),
				new FwInfo("nef210-bl-rel.hex", 0x08005000, 0x188, 0x8000)),
        PSH150(new String[] {"PSH150"}, "A123", "197A", "00", 169, 0x130, "Psh150",
				new FwInfo("psh150-bootloader-rel.hex", 0x08000000, 0x188, 0x8000),
				new FwInfo("psh150-bl-rel.hex", 0x08008000, 0x188, 0x30000)),
        DCW20_TB(new String[] {"DCW20-TB"}, "A123", "197B", "00", 0, 0x118, "Dcw20Tb",
				new FwInfo("dcw20-tb-bootloader-rel.hex", 0x08000000, 0x188, 0x8000),
				new FwInfo("dcw20-tb-bl-rel.hex", 0x08008000, 0x188, 0x30000)),
        DCW20_TB_MODUS(new String[] {"DCW20-TB-MODUS"}, "A123", "197C", "00", 0, 0, "Dcw20TbModus", null, null),
        NDW240(new String[] {"NDW240"}, "A123", "197D", "00", 510, 0x140, "Ndw240",
				new FwInfo("ndw240-bootloader-rel.hex", 0x08000000, 0x188, 0x4800),
				new FwInfo("ndw240-bl-rel.hex", 0x08004800, 0x188, 0x8800)),
        AC_SWITCH(new String[] {"AC-SWITCH"}, "A123", "197E", "00", 0, 0, "AcSwitch", null, null),
        BPSM1500(new String[] {"BPSM1500"}, "A123", "197F", "02", 171, 0x150, "Bpsm1500",
				new FwInfo("bpsm1500-bootloader-rel.hex", 0x08000000, 0x120, 0x1800),
				new FwInfo("bpsm1500-bl-rel.hex", 0x08001800, 0x120, 0x6000)),
        BPSM1500_TB(new String[] {"BPSM1500-TB"}, "A123", "197F", "00", 0, 0x158, "Bpsm1500Tb",
    	        new FwInfo("bpsm1500-tb-bootloader-rel.hex", 0x08000000, 0x188, 0x6000),
    	        new FwInfo("bpsm1500-tb-bl-rel.hex", 0x08006000, 0x188, 0xA000)),
        UNDEFINED(new String[] {""}, "", "", "", 0, 0, "", null, null);

        private final String[] mNames;
        private final String mVid;
        private final String mPid;
        private final String mMi;
        private final int mProductCode;
        private final int mBootloaderId;
        private final String mName;
        private ModbusTableLoader mTableLoader; // Can be null if asset is not found
        private final FwInfo mBootFw;
        private final FwInfo mMainFw;
        /**
         * Filled lazily by extractManual; mIsFileExtracted stops repeat extraction once a lookup
         * has finished without an exception.
         */
        private File mFileManual = null;
        private boolean mIsFileExtracted = false;

        private static TreeMap<String, Device> mMapVidPid = new TreeMap<String, Device>();
        static {
            for (Device field : Device.values()) {
                // Keys are VID+PID+MI uppercased, e.g. DCW20 gives "A123" + "1977" + "00" =
                // "A123197700". PS50, SBP200L and UNDEFINED all produce the empty key, and the
                // last put wins, so that key maps to UNDEFINED.
                String key = field.mVid + field.mPid + field.mMi;
                mMapVidPid.put(key.toUpperCase(), field);
            }
        }

        private static TreeMap<Integer, Device> mMapBootloaderId = new TreeMap<Integer, Device>();
        static {
            // Several constants share id 0 (PS50, SBP200L, MODUS and others); UNDEFINED is put
            // last, so lookupBootloaderId(0) returns UNDEFINED.
            for (Device field : Device.values())
                mMapBootloaderId.put(field.getBootloaderId(), field);
        }

        Device(String[] names, String vid, String pid, String mi, int productCode, int bootloaderId, String name, FwInfo bootFw, FwInfo mainFw) {
            mNames = names;
            mVid = vid;
            mPid = pid;
            mMi = mi;
            mProductCode = productCode;
            mBootloaderId = bootloaderId;
            mName = name;
            // The table resource name comes from the short name, e.g. Dcw20ModbusTable.csv; for
            // UNDEFINED it is just ModbusTable.csv.
            String tableName = name + "ModbusTable.csv";

            InputStream stream = getClass().getClassLoader().getResourceAsStream("com/ixnorel/lib/resources/tables/" + tableName);
            if (stream != null) {
                try {
                    mTableLoader = new ModbusTableLoader(new InputStreamReader(stream, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    mTableLoader = null;
                    e.printStackTrace();
                }
            } else {
                // A missing table is not an error: the constant still exists and getTableLoader
                // returns null.
                System.out.println("Not found modbus table for " + this);
                mTableLoader = null;
            }

            mBootFw = bootFw;
            mMainFw = mainFw;
        }

        public String getVid() { return mVid; }
        public String getPid() { return mPid; }
        public String getMi() { return mMi; }
        public int getProductCode() { return mProductCode; }

        /**
         * Resolves the manual once per device: copies the brand-specific PDF from the classpath to
         * the temp directory and keeps the file only if the copy reported success or a file
         * already exists there.
         */
        private void extractManual() {
            if (mIsFileExtracted)
                return;

            String manualName = "";
            String filePath = "";
            mFileManual = null;

            // sBrand is read on the first call only, so changing the brand later does not switch a
            // manual that is already resolved; a null brand throws NullPointerException here,
            // outside the try.
            switch(IxnorelTypes.sBrand) {
            case LUTZE:
            case NONE:
                manualName = mName.toLowerCase() + "_user_manual_nb.pdf";
                filePath = System.getProperty("java.io.tmpdir") + "/ixnorel/doc/" + mName.toLowerCase() + "/user_manual.pdf";
                break;
            case IXNOREL:
                manualName = mName.toLowerCase() + "_user_manual.pdf";
                filePath = System.getProperty("java.io.tmpdir") + "/ixnorel/doc/" + manualName;
                break;
            }

            // Reached only for a brand other than the three cases; the flag stays false, so later
            // calls try again.
            if (manualName.length() <= 0)
                return;

            try {
                mFileManual = new File(filePath);
                if (FileExtractor.extractFile(getClass().getClassLoader().getResourceAsStream("com/ixnorel/lib/resources/doc/" + manualName), mFileManual) || mFileManual.exists())
                    ;
                else
                    mFileManual = null;

                // Set even when mFileManual ended up null, so an absent manual is not looked up
                // again; an exception skips this line and allows a retry.
                mIsFileExtracted = true;
            } catch (Exception e) {
                mFileManual = null;
                e.printStackTrace();
            }
        }

        public static Device lookupVidPid(int vid, int pid) {
            // Formats each id as at least four uppercase hex digits, so vid 0xA123 and pid 0x197D
            // become "A123" and "197D" and, with MI "00", find NDW240.
            return lookupVidPidMi(String.format("%04X", vid), String.format("%04X", pid), "00");
        }

        public static Device lookupVidPid(String vid, String pid) {
            // MI defaults to "00", so ("A123", "197F") finds BPSM1500_TB; BPSM1500, with MI "02",
            // is reachable only through lookupVidPidMi.
            return lookupVidPidMi(vid, pid, "00");
        }

        public static Device lookupVidPidMi(String vid, String pid, String mi) {
            // Uppercasing the key makes hex letters match in either case.
            Device d = mMapVidPid.get((vid + pid + mi).toUpperCase());
            if (d == null)
                return Device.UNDEFINED;

            return d;
        }

        public static Device lookupBootloaderId(int id) {
            Device d = mMapBootloaderId.get(id);
            if (d == null)
                return Device.UNDEFINED;

            return d;
        }

        public static Device lookupName(String name) {
            // Exact, case-sensitive match against every alias, with the first constant in
            // declaration order winning; a null name throws NullPointerException in compareTo.
            for (Device field : Device.values())
                for (String s : field.mNames)
                    if (s.compareTo(name) == 0)
                        return field;

            return Device.UNDEFINED;
        }

        public String [] getNames() { return mNames; }
        public String getName() { return mName; }
        public int getBootloaderId() { return mBootloaderId; }
        public ModbusTableLoader getTableLoader() { return mTableLoader; }
        public FwInfo getBootFw() { return mBootFw; }
        public FwInfo getMainFw() { return mMainFw; }
        /**
         * The first call triggers extraction, so it may write to the temp directory.
         */
        public boolean hasFileManual() {
            extractManual();
            if (mFileManual != null)
                return true;

            return false;
        }
        public File getFileManual() {
            extractManual();
            return mFileManual;
        }

        /**
         * The brand picks the image variant, e.g. Dcw20 gives device-front-dcw20.png under IXNOREL
         * and device-front-dcw20_nb.png under LUTZE or NONE.
         */
        public String getImagePath() {
            String name = "";
            switch(IxnorelTypes.sBrand) {
            case LUTZE:
            case NONE:
                name = mName.toLowerCase() + "_nb";
                break;
            case IXNOREL:
                name = mName.toLowerCase();
                break;
            }
            try {
                // getResource returns null for a missing image; the resulting NullPointerException
                // is caught and turned into a null result.
                return getClass().getResource("/com/ixnorel/lib/resources/images/device-front-" + name + ".png").toString();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Shared by all devices and defaulting to IXNOREL; set it before manuals are first requested,
     * because they are cached per device.
     */
    private static Brand sBrand = Brand.IXNOREL;

    public static void setBrand(Brand brand) {
        sBrand = brand;
    }

    public static Brand getBrand() {
        return sBrand;
    }

    /**
     * Holds one firmware image: its parsed bytes, a Firmware built over them and a copy on disk.
     * The constructor is private, so instances come only from the Device constant arguments,
     * during Device class initialisation.
     */
    public static class FwInfo {
        private byte[] mBufferFw;
        private Firmware mFirmware;
        private File mFileFw;

        private FwInfo(String name, long startAddr, long infoOffset, long maxLen) {
            // The resource is opened twice because each stream is consumed: once to parse the
            // Intel HEX into a buffer based at startAddr, and once to copy the raw file.
            mBufferFw = Converter.intelHexToByteArray(
					getClass().getClassLoader().getResourceAsStream("com/ixnorel/lib/resources/firmwares/" + name),
					startAddr, -1);
            // The address, offset and length differ per image, e.g. the DCW20 main image uses
            // 0x08008000, 0x188 and 0x30000.
            mFirmware = new Firmware(mBufferFw, startAddr, infoOffset, maxLen);
            mFileFw = new File(System.getProperty("java.io.tmpdir") + "/Ixnorel/firmwares/" + name);
            // Parent folders are created before the copy is written into them.
            mFileFw.getParentFile().mkdirs();
            FileExtractor.extractFile(
					getClass().getClassLoader().getResourceAsStream("com/ixnorel/lib/resources/firmwares/" + name),
					mFileFw);
        }

        public byte[] getBufferFw() { return mBufferFw; }
        public File getFileFw() { return mFileFw; }
        public Firmware getFw() { return mFirmware; }
        /**
         * Delegates to the parsed Firmware, so the result describes the bundled image rather than
         * a connected device.
         */
        public ModbusIdentification getIdentification() { return mFirmware.getFwIdentification(); }
    }
}
