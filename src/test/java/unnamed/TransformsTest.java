/*
 * Checks each BlockTransform built on a CipherState by reflection over every int field of the
 * state. A seeded state is transformed and its words are hashed against a recorded checksum. A
 * lane test then shows that each bit position of the output depends only on the same bit position
 * of the input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Function;

import org.junit.Test;

public class TransformsTest {

    private static final Field[] WORDS = CipherState.class.getDeclaredFields();

    static {
        // getDeclaredFields has no fixed order, so the fields are sorted by name to tie each seed
        // and checksum position to one field.
        Arrays.sort(WORDS, Comparator.comparing(Field::getName));
    }

    private static final String[] NAMES = {"BitsliceRound", "BitslicedPermutation", "BitslicedRound", "RoundTransform"};
    // Recorded once from a run of the unchanged statements on fixedState(v -> v).
    private static final long[] CHECKSUMS = {8263057651234194736L, -396489515607334568L, 3194786018794553698L, 8024118622343140369L};

    private static BlockTransform build(int which, CipherState state) {
        switch (which) {
            case 0: return new BitsliceRound(state);
            case 1: return new BitslicedPermutation(state);
            case 2: return new BitslicedRound(state);
            default: return new RoundTransform(state);
        }
    }

    /** A fixed input: word i gets a value spread over all 32 lanes. */
    private static CipherState fixedState(Function<Integer, Integer> lanes) throws Exception {
        CipherState state = new CipherState();
        for (int i = 0; i < WORDS.length; i++) {
            // The seed for word i is (i + 1) times the constant, wrapping in int arithmetic; the
            // lanes function then reshapes it.
            WORDS[i].setInt(state, lanes.apply((i + 1) * 0x9E3779B9));
        }
        return state;
    }

    private static int[] words(CipherState state) throws Exception {
        int[] values = new int[WORDS.length];
        for (int i = 0; i < WORDS.length; i++) {
            values[i] = WORDS[i].getInt(state);
        }
        return values;
    }

    @Test
    public void eachTransformRewritesTheStateByItsCircuitLaneByLane() throws Exception {
        for (int t = 0; t < NAMES.length; t++) {
            CipherState state = fixedState(v -> v);
            // Both arrays are null; results are read only from the state's words.
            build(t, state).transform(null, null);
            long checksum = 17;
            for (int w : words(state)) {
                // Order-dependent hash of all words in sorted field order, starting from 17.
                checksum = checksum * 31 + w;
            }
            assertEquals(NAMES[t], CHECKSUMS[t], checksum);

            for (int lane = 0; lane < 32; lane++) {
                int bit = 1 << lane;
                // Both states keep this lane's bits from the seed: one sets every other lane to 1
                // and the other clears them to 0.
                CipherState othersSet = fixedState(v -> v | ~bit);
                CipherState othersCleared = fixedState(v -> v & bit);
                build(t, othersSet).transform(null, null);
                build(t, othersCleared).transform(null, null);
                int[] set = words(othersSet);
                int[] cleared = words(othersCleared);
                for (int i = 0; i < set.length; i++) {
                    // If any output word's bit in this lane differs between the two runs, some
                    // other lane leaked into it.
                    assertEquals(NAMES[t] + " lane " + lane + " of " + WORDS[i].getName(),
                            set[i] & bit, cleared[i] & bit);
                }
            }
        }
    }
}
