/*
 * Runs the whole two-pass job through Frequents.main on temporary files and checks both output
 * folders, then tests the subset counter alone. run passes input path, candidates folder, result
 * folder and line count; read turns the folder's part-r-00000 file into a map from space-separated
 * words to counts, compared with maps built by counts.
 */
package datamining;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrequentsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// runs both passes and returns the two output folders
	private File[] run(List<String> lines) throws Exception {
		File input = tmp.newFile("input.txt");
		Files.write(input.toPath(), lines, StandardCharsets.UTF_8);
		File candidates = new File(tmp.getRoot(), "candidates");
		File result = new File(tmp.getRoot(), "result");
		Frequents.main(new String[] { input.getPath(), candidates.getPath(), result.getPath(), Integer.toString(lines.size()) });
		return new File[] { candidates, result };
	}

	// reads "a,b,<tab>n" or "a b <tab>n" lines as "a b" -> n
	private Map<String, Integer> read(File folder) throws Exception {
		Map<String, Integer> sets = new HashMap<String, Integer>();
		for (String line : Files.readAllLines(new File(folder, "part-r-00000").toPath(), StandardCharsets.UTF_8)) {
			String[] parts = line.split("\t");
			// Commas become spaces and the edges are trimmed, so "a,b," and "a b " both give the
			// key "a b".
			sets.put(parts[0].replace(",", " ").trim(), Integer.parseInt(parts[1]));
		}
		return sets;
	}

	private Map<String, Integer> counts(Object... keysAndCounts) {
		Map<String, Integer> sets = new HashMap<String, Integer>();
		for (int i = 0; i < keysAndCounts.length; i += 2) {
			sets.put((String) keysAndCounts[i], (Integer) keysAndCounts[i + 1]);
		}
		return sets;
	}

	@Test
	public void findsCandidatesThenSetsInOnePercentOfTheLines() throws Exception {
		// 200 lines: a set must be in 2 of them
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			lines.add("Red apples and the green apple.");
		}
		lines.add("GREEN eggs; lonely ham!");
		lines.add("green Eggs");
		lines.add("");
		while (lines.size() < 200) {
			lines.add("It is what it is.");
		}
		File[] out = run(lines);
		Map<String, Integer> expected = counts("apple", 3, "green", 5, "red", 3, "egg", 2, "apple green", 3, "apple red", 3,
				"green red", 3, "apple green red", 3, "egg green", 2);
		Map<String, Integer> candidates = new HashMap<String, Integer>();
		// The candidates folder is expected to list each finally kept set with a count of 1.
		for (String set : expected.keySet()) {
			candidates.put(set, 1);
		}
		assertEquals(candidates, read(out[0]));
		assertEquals(expected, read(out[1]));
	}

	@Test
	public void minesALargeInputChunkByChunk() throws Exception {
		// two chunks of 60,000 lines: a set must be in 600 lines of a chunk, then in 1,200 of the file
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 120000; i++) {
			if (i % 50 == 0) {
				lines.add("Alpha betas.");
			} else if (i < 60000 && i % 60 == 1) {
				lines.add("gamma, Delta");
			} else if ((i < 60000 && i % 80 == 3) || (i >= 60000 && i % 120 == 3)) {
				lines.add("omega");
			} else {
				lines.add("It is.");
			}
		}
		File[] out = run(lines);
		// Candidate counts are the number of chunks that kept a set: omega's 750 first-half lines
		// pass 600 but its 500 second-half lines do not, and gamma with delta on 1,000 lines
		// passes only in the first chunk.
		assertEquals(counts("alpha", 2, "beta", 2, "alpha beta", 2, "gamma", 1, "delta", 1, "delta gamma", 1, "omega", 1),
				read(out[0]));
		// Across the file alpha and beta stand on 2,400 lines, omega on 750 + 500 = 1,250 and
		// gamma with delta on 1,000, below 1,200, so only these sets remain.
		assertEquals(counts("alpha", 2400, "beta", 2400, "alpha beta", 2400, "omega", 1250), read(out[1]));
	}

	@Test
	public void countsEachSubsetOfDistinctItemsOnce() {
		NTuples tuples = new NTuples();
		// Distinct [3,1,2] gives {1,3}, {2,3}, {1,2}; the next call adds {1,2} again, making 2;
		// the last has only two distinct items, so no triple is counted.
		KPowerSet.combinations(2, Arrays.asList(3, 1, 3, 2), tuples);
		KPowerSet.combinations(2, Arrays.asList(2, 1), tuples);
		KPowerSet.combinations(3, Arrays.asList(1, 1, 2), tuples);
		// each set with its count, whatever the order of its items
		Map<Set<Integer>, Integer> counted = new HashMap<Set<Integer>, Integer>();
		for (int i = 0; i < tuples.tuples.size(); i++) {
			counted.put(tuples.tuples.get(i), tuples.frequencies.get(i));
		}
		Map<Set<Integer>, Integer> expected = new HashMap<Set<Integer>, Integer>();
		expected.put(new HashSet<Integer>(Arrays.asList(1, 3)), 1);
		expected.put(new HashSet<Integer>(Arrays.asList(2, 3)), 1);
		expected.put(new HashSet<Integer>(Arrays.asList(1, 2)), 2);
		assertEquals(expected, counted);
		// Three entries show that repeated sets were merged rather than appended.
		assertEquals(3, tuples.tuples.size());
	}
}
