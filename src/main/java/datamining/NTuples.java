package datamining;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// sets of word indexes with the count of each set at the same index
public class NTuples {
	/**
	 * add to both lists together so each set keeps its count
	 */
	public List<Set<Integer>> tuples = new ArrayList<Set<Integer>>();
	public List<Integer> frequencies = new ArrayList<Integer>();
}
