// Stands in for the remote logP/logS prediction web service, which this machine cannot reach: an HTTP
// server that answers each SOAP request with logP (CDK's XLogP) and logS (ESOL, Delaney 2004) for each molecule.
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemFile;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.ReaderFactory;
import org.openscience.cdk.qsar.descriptors.molecular.RotatableBondsCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.XLogPDescriptor;
import org.openscience.cdk.qsar.result.DoubleResult;
import org.openscience.cdk.qsar.result.IntegerResult;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.ChemFileManipulator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

/**
 * Parses the posted XML, reads each MOLECULE text under the first MOLECULES element using that
 * element's FORMAT attribute, and appends one result element per molecule read, or one error
 * element when reading or predicting that text throws. A failure to parse the request or find
 * MOLECULES is rethrown as IOException before any response is sent. start returns the running
 * server, so callers can stop it.
 */
public class PredictionService {

	static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			StringBuilder results = new StringBuilder("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><RESULTS>");
			try {
				Element molecules = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()).getElementsByTagName("MOLECULES").item(0);
				NodeList list = molecules.getElementsByTagName("MOLECULE");
				for (int i = 0; i < list.getLength(); i++) {
					String text = list.item(i).getTextContent();
					try {
						for (IAtomContainer molecule : read(molecules.getAttribute("FORMAT"), text)) results.append(predict(molecule));
					} catch (Exception e) {
						results.append("<MOLECULE error=\"" + e.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"/>");
					}
				}
			} catch (Exception e) {
				throw new IOException(e);
			}
			byte[] body = results.append("</RESULTS></soapenv:Body></soapenv:Envelope>").toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	// FORMAT smi is a SMILES; any other text is read by the reader that CDK picks from it
	static List<IAtomContainer> read(String format, String text) throws Exception {
		if (format.equals("smi")) return Collections.singletonList(new SmilesParser(BUILDER).parseSmiles(text.trim()));
		ISimpleChemObjectReader reader = new ReaderFactory().createReader(new StringReader(text));
		if (reader == null) throw new CDKException("unknown molecule format");
		return ChemFileManipulator.getAllAtomContainers(reader.read(BUILDER.newInstance(IChemFile.class)));
	}

	static String predict(IAtomContainer molecule) throws Exception {
		AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(molecule);
		CDKHydrogenAdder.getInstance(BUILDER).addImplicitHydrogens(molecule);
		Aromaticity.cdkLegacy().apply(molecule);
		double logP = ((DoubleResult) new XLogPDescriptor().calculate(molecule).getValue()).doubleValue();
		int rotatable = ((IntegerResult) new RotatableBondsCountDescriptor().calculate(molecule).getValue()).intValue();
		int heavy = 0, aromatic = 0;
		for (IAtom atom : molecule.atoms()) {
			if (atom.getAtomicNumber() == 1) continue;
			heavy++;
			if (atom.isAromatic()) aromatic++;
		}
		double logS = 0.16 - 0.63 * logP - 0.0062 * AtomContainerManipulator.getMass(molecule) + 0.066 * rotatable - 0.74 * aromatic / heavy;
		return "<MOLECULE logP=\"" + Math.round(logP * 100) / 100.0 + "\" logS=\"" + Math.round(logS * 100) / 100.0 + "\"/>";
	}
}
