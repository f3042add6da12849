/*
 * Keeps undo and redo stacks of change lists, each tagged with a world key. add pushes onto undo,
 * clears redo and evicts the oldest undo actions so the total change count stays within capacity.
 * replay moves actions between the stacks newest first and keeps only the changes the predicate
 * accepts. undoSize counts the changes on the undo stack, not the actions.
 */
package net.ralroto.wands.wand;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

/**
 * Bounded undo/redo log storing item-level changes. Replaying only keeps
 * changes the predicate accepts; rejected entries are skipped without
 * appearing on the opposite stack.
 */
final class ActionHistory<K, T> {
    private record Action<K, T>(K world, List<T> changes) {
    }

    record Result(int applied, int skipped, boolean otherWorld) {
    }

    private final Deque<Action<K, T>> undo = new ArrayDeque<>();
    private final Deque<Action<K, T>> redo = new ArrayDeque<>();
    private final int capacity;
    private int undoSize;

    ActionHistory(int capacity) {
        this.capacity = capacity;
    }

    void add(K world, List<T> changes) {
        if (changes.isEmpty()) {
            return;
        }
        redo.clear();
        // Evicts the oldest actions first. With capacity 10 and held sizes 5 and 3, adding 4 gives
        // 12, which is over 10, so the 5 is dropped and 3 plus 4 fits.
        while (!undo.isEmpty() && undoSize + changes.size() > capacity) {
            undoSize -= undo.removeFirst().changes.size();
        }
        // A list longer than capacity has already emptied undo in the loop above and is then not
        // stored.
        if (changes.size() <= capacity) {
            undo.addLast(new Action<>(world, List.copyOf(changes)));
            undoSize += changes.size();
        }
    }

    Result replay(K world, int count, boolean forward, Predicate<T> apply) {
        Deque<Action<K, T>> source = forward ? redo : undo;
        Deque<Action<K, T>> destination = forward ? undo : redo;
        int applied = 0;
        int skipped = 0;
        for (int i = 0; i < count && !source.isEmpty(); i += 1) {
            Action<K, T> action = source.getLast();
            // An action from another world ends replay without being removed, so it stays on its
            // stack.
            if (!world.equals(action.world)) {
                return new Result(applied, skipped, true);
            }
            source.removeLast();
            if (!forward) {
                undoSize -= action.changes.size();
            }
            List<T> replayed = new ArrayList<>();
            // Undo replays newest-to-oldest; redo replays oldest-to-newest.
            int size = action.changes.size();
            for (int step = 0; step < size; step += 1) {
                T change = action.changes.get(forward ? step : size - 1 - step);
                if (apply.test(change)) {
                    replayed.add(change);
                } else {
                    skipped += 1;
                }
            }
            if (!replayed.isEmpty()) {
                if (!forward) {
                    // Restores the original order, since undo walked the list backwards.
                    Collections.reverse(replayed);
                }
                destination.addLast(new Action<>(world, replayed));
                if (forward) {
                    undoSize += replayed.size();
                }
                applied += replayed.size();
            }
        }
        return new Result(applied, skipped, false);
    }
}
