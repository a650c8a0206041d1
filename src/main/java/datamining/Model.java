package datamining;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// the state of the a-priori on one chunk of lines
public class Model {
	public FrequentItems frequentItems = new FrequentItems();
	// the sets kept by each pass: pairs first, then triples, and so on
	public List<NTuples> frequentTuples = new ArrayList<NTuples>();

	// the distinct words and the count of the word at the same index
	public static class FrequentItems {
		public List<String> frequents = new ArrayList<String>();
		public List<Integer> frequencies = new ArrayList<Integer>();
	}

	// true when the word is in a set of size cardinality-1 that the previous pass kept
	public boolean searchIfWordExistsInPreviousTuple(int pos, int cardinality) {
		// the pairs stand at index 0
		for (Set<Integer> tuple : frequentTuples.get(cardinality - 3).tuples) {
			// cardinality 4 reads the triples at index 1; below 3 the index is negative and get
			// throws
			if (tuple.contains(pos)) {
				return true;
			}
		}
		// also false when the previous pass kept no sets
		return false;
	}
}
