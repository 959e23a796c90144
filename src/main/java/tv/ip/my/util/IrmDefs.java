/*
 * Defines the letter codes for user and channel modes, the bit flags that user modes take in a
 * long bitmask, and the CTCP command names, with helpers that test a mask and match a CTCP string.
 * The letter enums and the bit enum are separate, so nothing in the code ties a letter to its bit.
 */
package tv.ip.my.util;

public class IrmDefs {
	public static enum UserModeCode { GLOBALOPER("o"), LOCALOPER("O"), INVISIBLE("i"), APPEAROFFLINE("I"), 
		WALLOPS("w"), SERVERNOTICES("s"), CLIENTCONNECT("c"), REGISTERED("r"), SERVERKILLS("k"), 
		SERVERFLOOD("f"), CAMERA("C"), DEBUGINFO("d"), MICMUTE("T"), GLOBOPS("g"), CHATOPS("b"), 
		SERVICESADMIN("a"), IRMADMIN("A"), AWAY("W"), HELPER("h"), MEDIANOTICES("m"),
		NONREGMSGS("R"), ERRORNOTICES("e"), CHGCHMODES("M"), CHGUMODES("U"), HDALLOWED("H"), BOT("B");
		private final String str; private UserModeCode(String str) { this.str = str; } public String toString() { return str; } }
	/**
	 * Each value is a distinct power of two, so several modes combine into one long with OR;
	 * umode_x has no letter in UserModeCode.
	 */
	public static enum UserMode { umode_o(0x01L), umode_O(0x02L), umode_i(0x04L), umode_w(0x08L), umode_s(0x10L), umode_c(0x20L),
		umode_r(0x40L), umode_k(0x80L), umode_f(0x100L), umode_C(0x200L), umode_d(0x400L), umode_T(0x800L), umode_g(0x1000L), 
		umode_b(0x2000L), umode_a(0x4000L), umode_A(0x8000L), umode_W(0x10000L), umode_h(0x20000L), umode_m(0x40000L), 
		umode_R(0x80000L), umode_x(0x100000L), umode_e(0x200000L), umode_M(0x400000L), umode_U(0x800000L), 
		umode_H(0x1000000L), umode_B(0x2000000L), umode_I(0x4000000L);
		private final long val; private UserMode(long val) { this.val = val; }
		public static boolean isBot(long modes) { return (modes & umode_B.val) != 0; }
		/**
		 * True if any of the A, o or O bits is set; for example, modes 0x8000 gives true.
		 */
		public static boolean isAdmin(long modes) { return (modes & umode_A.val) != 0 || (modes & umode_o.val) != 0 || (modes & umode_O.val) != 0;}}
	public static enum ChannelUserModeCode { CHANOP("o"), VOICE("v"), OWNER("w"), LOG("g");
		private final String str; private ChannelUserModeCode(String str) { this.str = str; } public String toString() { return str; } }
	public static enum CTCPs { PING("PING"), VERSION("VERSION"), TIME("TIME"), CPUUSAGE("CPUUSAGE"), IFCONFIG("IFCONFIG"),
		MEDIAINFO("MEDIAINFO"), MEDIASTATS("MEDIASTATS"), OPTSAT("OPTSAT"), HWENC("HWENC"), HWDEC("HWDEC"), RECONNECT("RECONNECT"),
		MAXPKTSIZE("MAXPKTSIZE");
		private final String text; private CTCPs(String str) { this.text = str; } public String toString() { return text; }
		/**
		 * Matches by prefix and ignores case, so "ping 123" matches PING; a null str throws.
		 */
		public static boolean isValidCTCP(String str) { for (CTCPs x: CTCPs.values()) if (str.toUpperCase().startsWith(x.text)) return true; return false; }
		/**
		 * Returns the first constant, in declaration order, whose text starts the upper-cased
		 * input, or null if none does.
		 */
		public static CTCPs startWith(String str) { for (CTCPs x: CTCPs.values()) if (str.toUpperCase().startsWith(x.text)) return x; return null; }}
}
