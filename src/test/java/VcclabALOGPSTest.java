/*
 * Runs the VcclabALOGPS client as a separate java process against a local PredictionService and
 * checks its exit codes, its printed text and the logP values in the XML file it writes.
 * startService starts the server once before any test, run launches the client with its HTTP proxy
 * set to that server, and logP and file build on run. The static output field holds only the
 * latest run's text, so each check on it must follow its own run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openscience.cdk.io.IChemObjectWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.Mol2Writer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class VcclabALOGPSTest {

	static int port;
	static String output;

	@BeforeClass
	public static void startService() throws Exception {
		// Port 0 lets the system choose a free port, and the port actually bound is read back so
		// that run can pass it as the proxy port.
		port = PredictionService.start(0).getAddress().getPort();
	}

	// runs the client in a JVM of its own, as a user starts it, with the stand-in as its proxy
	static int run(String args) throws Exception {
		// The test's own class path is reused so the child process finds the client and CDK
		// classes.
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + port, "-cp", System.getProperty("java.class.path"), "VcclabALOGPS"));
		// Splitting on single spaces means no argument, including a temporary file path, may
		// contain a space.
		command.addAll(Arrays.asList(args.split(" ")));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor so the child cannot block on a full pipe; error output
		// is merged in so usage text on either stream is caught.
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	// the logP of each entry that the client writes for the text
	static List<Double> logP(String options, String text) throws Exception {
		// The output path is the input path plus ".xml", so /tmp/molecules1.tmp gives
		// /tmp/molecules1.tmp.xml.
		File in = File.createTempFile("molecules", null), out = new File(in + ".xml");
		Files.write(in.toPath(), text.getBytes());
		// A non-empty options string must end in a space, as "-f sdf " does, because it is joined
		// to the path directly.
		assertEquals(0, run(options + in + " " + out));
		String xml = new String(Files.readAllBytes(out.toPath()));
		assertEquals(-1, xml.indexOf("error"));
		Matcher matcher = Pattern.compile("logP=\"([^\"]+)\"").matcher(xml);
		List<Double> values = new ArrayList<Double>();
		while (matcher.find()) values.add(Double.valueOf(matcher.group(1)));
		return values;
	}

	// the SMILES written by CDK in the writer's format
	static String file(Function<Writer, IChemObjectWriter> writer, String... smiles) throws Exception {
		StringWriter text = new StringWriter();
		IChemObjectWriter cdk = writer.apply(text);
		for (String s : smiles) cdk.write(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(s));
		cdk.close();
		return text.toString();
	}

	@Test
	public void badCommandLinePrintsUsage() throws Exception {
		assertEquals(1, run("in.smi"));
		assertTrue(output.contains("Usage"));
		assertEquals(1, run("-x in.smi out.xml"));
		assertTrue(output.contains("Usage"));
	}

	@Test
	public void missingOrEmptyInputExits8() throws Exception {
		assertEquals(8, run("missing.smi out.xml"));
		File blank = File.createTempFile("blank", ".smi");
		Files.write(blank.toPath(), "\n \n".getBytes());
		assertEquals(8, run(blank + " out.xml"));
	}

	@Test
	public void smilesLineByLine() throws Exception {
		List<Double> values = logP("", "CCO\n\nc1ccccc1\n");
		assertEquals(2, values.size());
		// The blank line between the two SMILES gives no entry, and ethanol must score below
		// benzene.
		assertTrue(values.get(0) < values.get(1));
	}

	@Test
	public void sdfRecords() throws Exception {
		assertEquals(2, logP("-f sdf ", file(SDFWriter::new, "CCO", "c1ccccc1")).size());
	}

	@Test
	public void mol2Molecules() throws Exception {
		assertEquals(2, logP("-f mol2 ", file(Mol2Writer::new, "CCO", "c1ccccc1")).size());
	}

	@Test
	public void otherFormatIsOneRecord() throws Exception {
		assertEquals(1, logP("-f mol ", file(MDLV2000Writer::new, "CCO")).size());
	}
}
