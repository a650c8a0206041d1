/*
 * Counts each k-element subset of a list of word indexes into an NTuples, dropping duplicate
 * indexes first; a backtracking recursion grows one shared TreeSet and records it when it holds k
 * items.
 */
package datamining;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

// counts the subsets of k items
public class KPowerSet {
	// counts once each k-element subset of the distinct items
	public static void combinations(int k, List<Integer> items, NTuples into) {
		List<Integer> distinct = new ArrayList<Integer>(new LinkedHashSet<Integer>(items));
		combinations(k, distinct, 0, new TreeSet<Integer>(), into);
	}

	private static void combinations(int k, List<Integer> items, int start, TreeSet<Integer> current, NTuples into) {
		if (current.size() == k) {
			int pos = into.tuples.indexOf(current);
			if (pos != -1) {
				into.frequencies.set(pos, into.frequencies.get(pos) + 1);
			} else {
				// A copy is stored because current keeps changing; indexOf above matches by set
				// equality, so each subset gets a single entry whatever the order of its items.
				into.tuples.add(new TreeSet<Integer>(current));
				into.frequencies.add(1);
			}
			return;
		}
		for (int i = start; i < items.size(); i++) {
			current.add(items.get(i));
			combinations(k, items, i + 1, current, into);
			current.remove(items.get(i));
		}
	}
}
