package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfanityFilterTest {

    @Test
    public void blocksListedWordsWhateverTheirCase() {
        assertTrue(ProfanityFilter.isBlocked("Bosta"));
        // Matching ignores case.
        assertTrue(ProfanityFilter.isBlocked("WHATSAPP"));
        assertFalse(ProfanityFilter.isBlocked("bom dia"));
        // Empty input is not blocked.
        assertFalse(ProfanityFilter.isBlocked(""));
    }
}
