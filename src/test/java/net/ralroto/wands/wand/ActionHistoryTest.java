/*
 * Checks a history of changes that is keyed by world and capped by total change count, and is
 * replayed as undo or redo. Each replay goes through a predicate that accepts or rejects each
 * change. The expected Results give the changes applied, the changes rejected, and whether replay
 * stopped at another world's action.
 */
package net.ralroto.wands.wand;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import net.ralroto.wands.wand.ActionHistory.Result;

class ActionHistoryTest {
    @Test
    void boundedByChangesEvictingWholeOldestActions() {
        ActionHistory<String, Integer> h = new ActionHistory<>(10);
        List<Integer> seen = new ArrayList<>();
        h.add("w", List.of(1, 2, 3, 4));
        h.add("w", List.of(5, 6, 7, 8, 9));
        h.add("w", List.of(10, 11, 12)); // 4 + 5 + 3 > 10: all of 1..4 goes
        // Undo replays the newest action first, each action in reverse: 12, 11, 10, then 9 down to
        // 5. Redo then plays them forward.
        assertEquals(new Result(8, 0, false), h.replay("w", 9, false, seen::add));
        assertEquals(new Result(8, 0, false), h.replay("w", 9, true, seen::add));
        h.add("w", List.of(13, 14, 15)); // 8 + 3 > 10: 5..9 goes, if undo and redo kept the count
        // Only the actions holding 10..12 and 13..15 remain, so 6 changes come back.
        assertEquals(new Result(6, 0, false), h.replay("w", 9, false, seen::add));
        assertEquals(List.of(12, 11, 10, 9, 8, 7, 6, 5, 5, 6, 7, 8, 9, 10, 11, 12,
                15, 14, 13, 12, 11, 10), seen);

        h.add("w", Collections.nCopies(11, 0)); // too big: not stored, and redo is cleared
        assertEquals(new Result(0, 0, false), h.replay("w", 9, false, seen::add));
        assertEquals(new Result(0, 0, false), h.replay("w", 9, true, seen::add));
    }

    @Test
    void rejectedChangesSkippedAndForeignWorldStopsReplay() {
        ActionHistory<String, Integer> h = new ActionHistory<>(20);
        List<Integer> seen = new ArrayList<>();
        Predicate<Integer> even = c -> seen.add(c) && c % 2 == 0;
        h.add("a", List.of(8));
        h.add("w", List.of(2, 3));
        h.add("w", List.of(5));
        h.add("w", List.of(4, 7, 6));
        // count limits actions; rejected 3, 5, 7 stay off redo, and [5], left empty, is dropped
        assertEquals(new Result(3, 3, false), h.replay("w", 3, false, even));
        // Redo takes the last-undone action first: the 2 left of [2, 3], then 4 and 6.
        assertEquals(new Result(3, 0, false), h.replay("w", 2, true, even));
        assertEquals(new Result(3, 0, true), h.replay("w", 9, false, even)); // stops at "a"
        assertEquals(new Result(1, 0, false), h.replay("a", 9, false, even)); // still there
        assertEquals(List.of(6, 7, 4, 5, 3, 2, 2, 4, 6, 6, 4, 2, 8), seen);
    }
}
