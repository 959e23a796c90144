package app.util;

import java.util.regex.Pattern;

// Brazilian CPF: 000.000.000-00 as typed (with the mask) and its 11 digits
public class CpfPatterns {
    /**
     * Only the layout is matched, not the check digits. For example, 123.456.789-09 fits FORMATTED
     * and 12345678909 fits DIGITS.
     */
    public static final Pattern FORMATTED = Pattern.compile("\\d{3}\\.\\d{3}\\.\\d{3}-\\d{2}");
    public static final Pattern DIGITS = Pattern.compile("\\d{11}");
}
