/*
 * Replaces line-by-line input with chunks: the reader wraps a LineRecordReader and, on each
 * nextKeyValue, joins up to linesPerChunk lines with "\n", keyed by the byte offset of the chunk's
 * first line. The chunk size comes from the job configuration values totalLines and
 * reverseFraction, which must both be set as integers before the reader is initialized.
 */
package datamining;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

// hands each map call one chunk of lines, joined with "\n"
public class NLinesInputFormat extends TextInputFormat {
	@Override
	public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context) {
		return new NLinesRecordReader();
	}

	public static class NLinesRecordReader extends RecordReader<LongWritable, Text> {
		LineRecordReader lines = new LineRecordReader();
		int linesPerChunk;
		LongWritable key;
		Text value;

		@Override
		public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
			lines.initialize(split, context);
			Configuration conf = context.getConfiguration();
			int totalLines = Integer.parseInt(conf.get("totalLines"));
			int fraction = Integer.parseInt(conf.get("reverseFraction"));
			// the data is divided into fraction chunks, rounded up
			linesPerChunk = (totalLines + fraction - 1) / fraction;
		}

		@Override
		public boolean nextKeyValue() throws IOException {
			// Reset so that a call finding no more lines leaves key null and returns false.
			key = null;
			StringBuilder chunk = new StringBuilder();
			for (int i = 0; i < linesPerChunk && lines.nextKeyValue(); i++) {
				// the key is the offset of the first line
				if (key == null) {
					key = new LongWritable(lines.getCurrentKey().get());
				} else {
					chunk.append("\n");
				}
				chunk.append(lines.getCurrentValue().toString());
			}
			value = new Text(chunk.toString());
			return key != null;
		}

		@Override
		public LongWritable getCurrentKey() {
			return key;
		}

		@Override
		public Text getCurrentValue() {
			return value;
		}

		@Override
		public float getProgress() throws IOException {
			// Progress is that of the wrapped line reader, since chunks only group its lines.
			return lines.getProgress();
		}

		@Override
		public void close() throws IOException {
			lines.close();
		}
	}
}
