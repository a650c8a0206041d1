package datamining;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class Frequents {
	//first mapper
	public static class FirstMapper extends Mapper<LongWritable, Text, Text, IntWritable> {
		List<String> stopWords;

		public void setup(Context context) {
		}

		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			Model model = new Model();
			// getStrings splits the stop word list on commas.
			stopWords = Arrays.asList(context.getConfiguration().getStrings("stopWords"));
			int threshold = Integer.parseInt(context.getConfiguration().get("threshold"));
			int fraction = Integer.parseInt(context.getConfiguration().get("reverseFraction"));// 1/frac
			int totalLines = Integer.parseInt(context.getConfiguration().get("totalLines"));
			// this map gets a group of lines.
			String[] lines = value.toString().split("\n");
			int lineCount = lines.length;
			System.out.println("got some lines");
			// phase 1: gets words from the baskets (lines) and counts them
			for (int i = 0; i < lineCount; i++) {
				// The line index is passed but not used for counting.
				processWordsOfOneBasket(model, i, lines[i]);
			}
			System.out.println("gotW words");
			// keep the frequent words and pass them to the context
			firstFilter(model, context, fraction, threshold, totalLines);
			System.out.println("filtered words");
			// the same for all common pairs. Pass the pairs of words to the
			// context.
			NTuples nonFilteredTuples = new NTuples();
			NTuples filteredTuples = new NTuples();
			for (int i = 0; i < lineCount; i++) {
				getPairsOfLine(model, lines[i], nonFilteredTuples);
				context.getProgress();
			}
			System.out.println("got pairs");
			boolean foundFrequent = multipleFilter(model, context, filteredTuples, nonFilteredTuples, fraction, threshold, totalLines);
			System.out.println("filtered pairs");
			int cardinality = 2;
			context.getProgress();
			// repeat with a growing cardinality as long as the previous pass
			// found sets reaching the wanted threshold.
			while (foundFrequent) {
				cardinality += 1;
				//create new object that contain filtered N-Tuples and non-filtered N-Tuples
				filteredTuples = new NTuples();
				nonFilteredTuples = new NTuples();
				for (int i = 0; i < lineCount; i++) {
					multiplePass(model, lines[i], cardinality, nonFilteredTuples);
					context.getProgress();
				}
				//pass key and value to context	
				System.out.println("found cardinality: " + cardinality);
				foundFrequent = multipleFilter(model, context, filteredTuples, nonFilteredTuples, fraction, threshold, totalLines);
				context.getProgress();
				System.out.println("filter cardinality " + cardinality);
			}
		}

		//for one basket let's split it in words and add them to the list
		private void processWordsOfOneBasket(Model model, int lineIndex, String line) throws IOException, InterruptedException {
			String[] words = line.replaceAll("[^a-zA-Z ]", "").toLowerCase().split("\\s+");
			// The set keeps each word once per basket, so frequencies count the baskets holding a
			// word, not its occurrences.
			Set<String> set = new HashSet<String>(Arrays.asList(words));
			Iterator<String> it = set.iterator();
			while (it.hasNext()) {
				String word = it.next();
				word = word.replaceAll("\\s", "");
				if (!stopWords.contains(word)) {
					// The trailing s is stripped after the stop word check, so "cats" counts as
					// "cat". A lone "s" becomes empty and is dropped by the letter check below.
					if (!(word.length() > 0) || !(word.charAt(word.length() - 1) == 's')) {
						// do nothing
					} else {
						word = word.substring(0, word.length() - 1);
					}
					if (word.matches("[a-zA-Z]+")) {
						int pos = model.frequentItems.frequents.indexOf(word);
						if (pos != -1) {
							model.frequentItems.frequencies.set(pos, model.frequentItems.frequencies.get(pos) + 1);
						} else {
							model.frequentItems.frequents.add(word);
							model.frequentItems.frequencies.add(1);
						}
					}
				}
			}
		}
		
		//the first filter keeps only the words whose frequency reaches the threshold,
		//scaled down by the fraction of the data this mapper sees, and writes them to the context.
		private void firstFilter(Model model, Context context, int fraction, int threshold, int totalLines)
				throws IOException, InterruptedException {
			List<String> keptWords = new ArrayList<String>();
			List<Integer> keptFrequencies = new ArrayList<Integer>();
			int length = model.frequentItems.frequents.size();
			for (int i = 0; i < length; i++) {
				// The global percentage is scaled to the share of lines one mapper sees. With
				// totalLines 200000, threshold 1 and fraction 4, a word needs 200000 / 400 = 500
				// baskets. Integer division rounds the bar down.
				if (model.frequentItems.frequencies.get(i) >= (threshold * totalLines / (fraction * 100))) {
					keptWords.add(model.frequentItems.frequents.get(i));
					context.write(new Text(model.frequentItems.frequents.get(i).replaceAll("\\s", "")),
							new IntWritable(1));
					keptFrequencies.add(model.frequentItems.frequencies.get(i));
				}
			}
			// The lists are compacted here, so word ids change. Pairs must be built only after
			// this step, because tuples store positions in the filtered list.
			model.frequentItems.frequencies = keptFrequencies;
			model.frequentItems.frequents = keptWords;
		}

		// collects the frequent words of one line and adds all their pairs
		private void getPairsOfLine(Model model, String line, NTuples twoTuples) {
			String[] words = line.replaceAll("[^a-zA-Z ]", "").toLowerCase().split("\\s+");
			Set<String> set = new HashSet<String>(Arrays.asList(words));
			Iterator<String> it = set.iterator();
			List<Integer> frequentWordsOfLine = new ArrayList<Integer>();
			while (it.hasNext()) {
				String word = it.next();
				if (!stopWords.contains(word)) {
					if (!(word.length() > 0) || !(word.charAt(word.length() - 1) == 's')) {
						// do nothing
					} else {
						word = word.substring(0, word.length() - 1);
					}
					// Words that did not pass firstFilter are not found here, so sets are built
					// only from frequent words.
					int pos = model.frequentItems.frequents.indexOf(word);
					if (pos != -1) {
						frequentWordsOfLine.add(pos);
					}
				}
			}
			KPowerSet.combinations(2, frequentWordsOfLine, twoTuples);
		}

		public boolean multipleFilter(Model model, Context context, NTuples frequentNTuples, NTuples nonFilteredNTuples, int fraction, int threshold,
				int totalLines) throws IOException, InterruptedException {
			boolean found = false;
			// This is the same bar as in firstFilter, so words and larger sets are judged alike.
			int minimum = totalLines * threshold / (fraction * 100);
			int length = nonFilteredNTuples.frequencies.size();
			for (int i = 0; i < length; i++) {
				Integer frequency = nonFilteredNTuples.frequencies.get(i);
				// Any set reaching the bar makes the caller try the next cardinality. A pass with
				// none ends the loop.
				if (frequency >= minimum) {
					found = true;
					frequentNTuples.frequencies.add(frequency);
					frequentNTuples.tuples.add(nonFilteredNTuples.tuples.get(i));
					String st = "";

					//you transform the pairs created by the algorithm into a string
					Iterator<Integer> it = nonFilteredNTuples.tuples.get(i).iterator();
					List<String> wordSet = new ArrayList<String>();
					//temporary list, in order to return the pairs in alphabetical order
					while (it.hasNext()) {
						wordSet.add(model.frequentItems.frequents.get(it.next()));
					}
					//you sort that list
					Collections.sort(wordSet);
					Iterator<String> it2 = wordSet.iterator();
					//form them into a string
					while (it2.hasNext()) {
						String cur = it2.next();
						if (cur != "") {
							// Every word gets a trailing comma, as in "apple,pie,"; firstMROutput
							// turns these commas into the B separators of the second job.
							st += cur + ",";
						}
					}
					//add them to the context.
					context.write(new Text(st), new IntWritable(1));
				
				}
			}
			// The set is added even when empty, once per cardinality, in the order the passes run.
			model.frequentTuples.add(frequentNTuples);
			return found;
		}

		public void multiplePass(Model model, String line, int cardinality, NTuples nonFilteredTuples) {
			//get the words that appear in the line
			String[] words = line.replaceAll("[^a-zA-Z ]", "").toLowerCase().split("\\s+");
			Set<String> set = new HashSet<String>(Arrays.asList(words));
			Iterator<String> it = set.iterator();
			List<Integer> frequentWordsOfLine = new ArrayList<Integer>();
			while (it.hasNext()) {
				String word = it.next();
				if (!stopWords.contains(word)) {
					if (!(word.length() > 0) || !(word.charAt(word.length() - 1) == 's')) {
						// nothing happens
					} else {
						word = word.substring(0, word.length() - 1);
					}
					int pos = model.frequentItems.frequents.indexOf(word);
					if (pos != -1) {
						//make sure you prune if you can.
						if (model.searchIfWordExistsInPreviousTuple(pos, cardinality)) {
							frequentWordsOfLine.add(pos);
						}
					}
				}
			}
			KPowerSet.combinations(cardinality, frequentWordsOfLine, nonFilteredTuples);
		}
	}
	// First reducer is built to count the words that appear in the context of
	// this mapreduce.
	public static class FirstReducer extends Reducer<Text, IntWritable, Text, IntWritable> {
		@Override
		public void reduce(Text key, Iterable<IntWritable> values, Context context)
				throws IOException, InterruptedException {
			//a helper counter
			int counter = 0;
			// Each mapper writes 1 per locally frequent set, so this counts the chunks that found
			// the set frequent. The values themselves are not read.
			for (IntWritable v : values) {
				counter += 1;
			}
			context.write(key, new IntWritable(counter));
		}
	}
	// second mapper. For every basket it emits each candidate set from the
	// first job that the basket contains.
	public static class SecondMapper extends Mapper<LongWritable, Text, Text, IntWritable> {
		static List<String> stopWords;
		static List<String> results;

		/**
		 * Stop words and candidates are loaded once per task into static fields shared by every
		 * map call.
		 */
		protected void setup(Context context) throws IOException, InterruptedException {
			//stop words
			stopWords = Arrays.asList(context.getConfiguration().getStrings("stopWords"));
			//result of the first map reduce
			String result = context.getConfiguration().getRaw("result");
			//splits it into a list of lines
			results = new ArrayList<String>();
			for (String line : result.split("\n"))
				results.add(line);
		}

		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			//list with all the words in one basket
			List<String> atomicItems = new ArrayList<String>();
			//splits a basket into a set of words, and returns that set in a list.
			processWordsOfOneBasket(value.toString(), atomicItems, stopWords);
			int length = results.size();
			for (int i = 0; i < length; i++) {
				String curString = results.get(i);
				//will be split into cardinality items
				String[] potentialFrequentSet = curString.split("B");
				
				int cardinality = potentialFrequentSet.length;
				// pos keeps the last lookup. Because the loop breaks at the first missing word, a
				// value other than -1 after the loop means every word was found.
				int pos = -1;
				for (int j = 0; j < cardinality; j++) {
					//check if the potential set appears in the items of the basket
					String curWord = potentialFrequentSet[j];
					//finds the index of the word.
					pos = atomicItems.indexOf(curWord);
					if (pos == -1) {
						//it doesn't appear in the list, we can prune it.
						break;
					}
				}
				//every word of the set appears in the basket
				if (pos != -1) {
					//write it with the B separators turned into spaces
					context.write(new Text(curString.replaceAll("B", " ")), new IntWritable(1));
				}
			}
		}
		//splits a basket into its distinct words, leaving out the stop words
		private void processWordsOfOneBasket(String line, List<String> atomicItems, List<String> stopWords) {
			//get the words
			String[] words = line.replaceAll("[^a-zA-Z ]", "").toLowerCase().split("\\s+");
			//convert from array to set to enforce uniqueness.
			Set<String> set = new HashSet<String>(Arrays.asList(words));
			Iterator<String> it = set.iterator();
			//add them to the list
			while (it.hasNext()) {
				String word = it.next();
				//replaces the whitespace
				word = word.replaceAll("\\s", "");
				if (word != "") {
					//doesn't add the stopwords
					if (!stopWords.contains(word)) {
						//strips a trailing s (plurals)
						if (!(word.length() > 0) || !(word.charAt(word.length() - 1) == 's')) {
							// do nothing
						} else {
							word = word.substring(0, word.length() - 1);
						}
						int pos = atomicItems.indexOf(word);
						if (pos == -1) {
							atomicItems.add(word);
						}
					}
				}
			}
		}
	}

	public static class SecondReducer extends Reducer<Text, IntWritable, Text, IntWritable> {
		@Override
		public void reduce(Text key, Iterable<IntWritable> values, Context context)
				throws IOException, InterruptedException {
			//count
			int counter = 0;
			for (IntWritable v : values) {
				counter += v.get();
			}
			int lines = Integer.parseInt(context.getConfiguration().get("totalLines"));
			int threshold = Integer.parseInt(context.getConfiguration().get("threshold"));
			//keep only the sets that reach the threshold percentage of the lines
			if (counter >= (lines * threshold / 100)) {
				//adds them into the context
				context.write(key, new IntWritable(counter));
			}
		}
	}
	
	//the words that are used to filter out the baskets
	public static String stopW = "without,see,unless,due,also,must,might,like,],[,},{,<,>,?,\\,/,),(,will,may,can,much,every,the,in,other,this,the,many,any,an,or,for,in,a,is,a,about,above,after,again,against,all,am,an,and,any,are,aren't,as,at,be,because,been,before,being,below,between,both,but,by,can\u2019t,cannot,could,couldn\u2019t,did,didn\u2019t,do,does,doesn\u2019t,doing,don\u2019t,down,during,each,few,for,from,further,had,hadn\u2019t,has,hasn\u2019t,have,haven\u2019t,having,he,he\u2019d,he\u2019ll,he\u2019s,her,here,here\u2019s,hers,herself,him,himself,his,how,how\u2019s,i , i,i\u2019d,i\u2019ll,i\u2019m,i\u2019ve,if,in,into,is,isn\u2019t,it,it\u2019s,its,itself,let\u2019s,me,more,most,mustn\u2019t,my,myself,no,nor,not,of,off,on,once,only,ought,our,ours,ourselves,out,over,own,same,shan\u2019t,she,she\u2019d,she\u2019ll,she\u2019s,should,shouldn\u2019t,so,some,such,than,that,that\u2019s,their,theirs,them,themselves,then,there,there\u2019s,these,they,they\u2019d,they\u2019ll,they\u2019re,they\u2019ve,this,those,through,to,too,under,until,up,very,was,wasn\u2019t,we,we\u2019d,we\u2019ll,we\u2019re,we\u2019ve,were,weren\u2019t,what,what\u2019s,when,when\u2019s,where,where\u2019s,which,while,who,who\u2019s,whom,why,why\u2019s,with,won\u2019t,would,wouldn\u2019t,you,you\u2019d,you\u2019ll,you\u2019re,you\u2019ve,your,yours,yourself,yourselves,)";

	//reads the output files of the first job into one string
	public static String firstMROutput(String outPath, Configuration conf) {
	      Path pt=new Path(outPath);
	      StringBuilder firstMROutput=new StringBuilder();
	      try{
		        FileSystem fs = FileSystem.get(conf);
			      FileStatus[] status = fs.listStatus(pt);  
				  

			// Every file in the output directory is read. An empty marker file adds no lines.
			for (int i=0;i<status.length;i++){
				BufferedReader brIn=new BufferedReader(new InputStreamReader(fs.open(status[i].getPath())));
				for (String line=brIn.readLine(); line != null; line=brIn.readLine()) {
					// Commas become B, then every non-letter is dropped, which also removes the
					// tab and the count written by the first reducer. For example "apple,pie,\t3"
					// becomes "appleBpieB". B is uppercase, so it cannot occur inside the
					// lowercased words.
					line = line.replace(",", "B");//commas become the B separator
					line=line.replaceAll("[^a-zA-Z]","");//keep only letters
					line+="\n";//add an end of line
					firstMROutput.append(line);//string that shall be passed to the next map reduce
				}
			}
			 	
	   }catch(Exception e){
		// On any failure the text read so far, possibly empty, is still returned, and the second
		// job then runs with fewer candidates.
		e.printStackTrace();   
	  }
	return firstMROutput.toString();
	}
	//driver
	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		Job job = Job.getInstance(conf);
		job.getConfiguration().set("stopWords", stopW);
		job.getConfiguration().set("threshold", "1");// percentage
		// The arguments are: 0 is the input read by both jobs, 1 is the first output, 2 is the
		// final output, and 3 is the total number of input lines, which must parse as an int.
		String totalLines = args[3];
		job.getConfiguration().set("totalLines", totalLines);
		// number of lines per mapper
		int NUMBEROFLINESPERMAP = 50000;
		//how many chunks we will divide the data into (at least one).
		int reverseFraction = Math.max(1, Integer.parseInt(totalLines) / (NUMBEROFLINESPERMAP ));
		job.getConfiguration().set("reverseFraction", Integer.toString(reverseFraction));
		job.setJarByClass(Frequents.class);
		job.setMapperClass(FirstMapper.class);
		job.setReducerClass(FirstReducer.class);
		//we need this inputformat to differentiate between different chunks of data.
		job.setInputFormatClass(NLinesInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		//outputKey
		job.setOutputKeyClass(Text.class);
		//output value
		job.setOutputValueClass(IntWritable.class);
		
		FileInputFormat.addInputPath(job, new Path(args[0]));
		FileOutputFormat.setOutputPath(job, new Path(args[1]));
		// The second job runs only if the first one succeeded, because it reads the first job's
		// output.
		if (job.waitForCompletion(true)) {
			
			String out = firstMROutput(args[1], conf);
			
			// A fresh Configuration carries none of the first job's settings, so each value is set
			// again.
			Configuration conf2 = new Configuration();
			Job job2 = Job.getInstance(conf2);
			
			job2.getConfiguration().set("stopWords", stopW);
			//second time we need the result
			job2.getConfiguration().set("result", out);
			//and the number of lines
			job2.getConfiguration().set("totalLines", totalLines);
			//minimum threshold we need to reach
			job2.getConfiguration().set("threshold", "1");

			job2.setJarByClass(Frequents.class);
			job2.setMapperClass(SecondMapper.class);
			job2.setReducerClass(SecondReducer.class);
			//lines splitter
			job2.setInputFormatClass(TextInputFormat.class);
			job2.setOutputFormatClass(TextOutputFormat.class);

			job2.setOutputKeyClass(Text.class);
			job2.setOutputValueClass(IntWritable.class);
			//input and output files
			FileInputFormat.addInputPath(job2, new Path(args[0]));
			FileOutputFormat.setOutputPath(job2, new Path(args[2]));
			job2.waitForCompletion(true);
		}

	}
}
