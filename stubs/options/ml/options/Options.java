// Stand-in for the ml.options command-line parser, which no registry serves: only the members
// that VcclabALOGPS calls. Options come first, each at most once with its value as the next
// argument, then exactly the given number of data arguments.
package ml.options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Options {

	public enum Multiplicity { ZERO_OR_ONE }

	public enum Separator { BLANK }

	String[] args;
	int data;
	OptionSet set = new OptionSet();

	public Options(String[] args, Multiplicity multiplicity, int data) {
		this.args = args;
		this.data = data;
	}

	public OptionSet getSet() {
		return set;
	}

	public boolean check() {
		int i = 0;
		for (; i < args.length && args[i].startsWith("-"); i += 2) {
			OptionData option = set.options.get(args[i].substring(1));
			if (option == null || i + 1 >= args.length || !option.values.isEmpty()) return false;
			option.values.add(args[i + 1]);
		}
		set.data.addAll(Arrays.asList(args).subList(i, args.length));
		return set.data.size() == data;
	}

	public static class OptionSet {
		HashMap<String, OptionData> options = new HashMap<String, OptionData>();
		ArrayList<String> data = new ArrayList<String>();

		public void addOption(String key, Separator separator) {
			options.put(key, new OptionData());
		}

		public boolean isSet(String key) {
			return !options.get(key).values.isEmpty();
		}

		public OptionData getOption(String key) {
			return options.get(key);
		}

		public ArrayList<String> getData() {
			return data;
		}
	}

	public static class OptionData {
		ArrayList<String> values = new ArrayList<String>();

		public String getResultValue(int index) {
			return values.get(index);
		}
	}
}
