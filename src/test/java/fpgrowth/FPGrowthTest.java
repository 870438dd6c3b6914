package fpgrowth;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FPGrowthTest {
    @Test
    public void minesEveryItemsetReachingSupportTimesTransactionCount() {
        // 5 transactions at support 0.4: a count of 2 is frequent, 1 is not. "a" repeats in one
        // transaction and counts once; "e f" holds only infrequent items.
        FPGrowth fp = new FPGrowth(Arrays.asList("a b c d", "a b c", "a c a", "b d", "e f"), 0.4);

        Map<String, Integer> expected = new HashMap<>();
        expected.put("a", 3);
        expected.put("b", 3);
        expected.put("c", 3);
        expected.put("d", 2);
        expected.put("a b", 2);
        expected.put("a c", 3);
        expected.put("b c", 2);
        expected.put("b d", 2);
        expected.put("a b c", 2);
        assertEquals(expected, fp.getFrequentPatterns());
        assertEquals(4, fp.getNumOfTransactions());
    }
}
