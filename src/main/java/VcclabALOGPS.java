import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import ml.options.Options;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ALOGPS web service client. Get logP and logS predictions via a
 * SOAP call. Results are returned in XML format.
 *
 */
public class VcclabALOGPS {
	
	final static String SMILES = "smi";
	final static String SDF = "sdf";
	final static String MOL2 = "mol2";

	
	String inputFile = null;
	String outputFile = null;
	
	String fileFormat = SMILES;

	
	// Send the molecules to the ALOGPS web service and write the XML response to the output file
	public void getAlogpsXmlResults() throws Exception {
		//first read the molecule from a file into a temporary concatenated string
		//separate molecules based on the input file format
		File infile = new File(inputFile);
		// A missing input file and an input with no molecules both end the program with exit code
		// 8.
		if(!infile.exists()) {
			System.err.println("Error: \""+inputFile+"\" does not exist!");
			System.exit(8);
		}
		ArrayList<String> molist = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(infile));
			String line = "";
			String record = "";
			boolean emptyrecord = true;
			while((line = br.readLine())!=null) {
				if (fileFormat.equals(SMILES))  {
					//each line is a separate molecule
					record = line.trim();
					if (record.length()>0) molist.add(record+"\n");
				} else if (fileFormat.equals(SDF)) {
					//a molecule record is closed by $$$$ string
					record += line+"\n";
					if(line.trim().length()>0) emptyrecord = false;
					// The "$$$$" line stays in the record it closes. Resetting emptyrecord here
					// means blank lines after the last "$$$$" do not form an extra record.
					if(line.startsWith("$$$$")) {
						molist.add(record);
						//reset record to an empty string
						record = "";
						emptyrecord = true;						
					}
				} else if (fileFormat.equals(MOL2)) {
					//a new molecule is marked with the string @<TRIPOS>MOLECULE
					if(line.startsWith("@<TRIPOS>MOLECULE"))  {
						// The text gathered before this marker is stored as one record if it holds a
						// non-blank line, and the marker line then starts the next one.
						if(!emptyrecord) molist.add(record);	
						//reset record to an empty string
						record = "";
					}
					record += line+"\n";
					if(line.trim().length()>0) emptyrecord = false;
				} else {
					//the whole file is sent as a single record
					record += line+"\n";
					// Any format other than the three constants sends the whole file as one
					// record.
					emptyrecord = false;
				}
			}
			// The last record is added only if it holds a non-blank line.
			if (!emptyrecord) molist.add(record);
			br.close();
		} catch (Exception ex) {
			// A read failure is only printed and the run goes on with whatever was collected; if
			// nothing was collected, the empty check below exits.
			System.out.println("There is an exception when reading molecules from file " + inputFile + "\n" + ex.getMessage());
		}
		if(molist.isEmpty()) {
			System.err.println("Error \""+ inputFile +"\" is empty");
			System.exit(8);
		}
        Service  service = new Service();
        Call call = (Call) service.createCall();

        // specify the SOAP endpoint address
        call.setTargetEndpointAddress( new java.net.URL("http://www.vcclab.org/web/services/ALOGPS") );

		
		//perform the processing via the web service
				
		// build the xml message in the DOM format
		int molcnt  = molist.size();
		// Generate the request in XML format 
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();

		DocumentBuilder docBuilder = dbfac.newDocumentBuilder();

		Document doc = docBuilder.newDocument();
		Element rootElement = doc.createElement("MOLECULES"); 
		// The FORMAT attribute carries the -f value exactly as given.
		rootElement.setAttribute("FORMAT", fileFormat);
		for(int i=0; i<molcnt; i++) {
			// each molecule is transferred as a separate element
			Element molElement = doc.createElement("MOLECULE");
			molElement.appendChild(doc.createTextNode(molist.get(i)));
			rootElement.appendChild(molElement);  
			        	  
		}
		doc.appendChild(rootElement);
		
		SOAPBodyElement[] bodye = new SOAPBodyElement[1];
		bodye[0] = new SOAPBodyElement( doc.getDocumentElement() );

		// invoke the service and get the response.
		Vector result = (Vector) call.invoke( bodye);
		
		// Only the first body element of the response is written out.
		SOAPBodyElement se = (SOAPBodyElement)result.get(0);
		// get returned message as a DOM
		Element e = se.getAsDOM();
		
		// write the result into a file
		
		File ofile = new File(outputFile);
		// use transformer to write the result in a file
		TransformerFactory tranFactory = TransformerFactory.newInstance(); 
		Transformer aTransformer = tranFactory.newTransformer(); 
		Source src = new DOMSource(e); 
		FileOutputStream fos = new FileOutputStream(ofile);
		Result dest = new StreamResult(fos); 
		aTransformer.transform(src, dest);  			
		fos.close();

	}

	
	public static void main(String[] args) throws Exception {
		Options options = new Options(args, Options.Multiplicity.ZERO_OR_ONE, 2);
		
		options.getSet().addOption("f", Options.Separator.BLANK);
		
		if(!options.check()) {
			System.out.println("Usage: java VcclabALOGPS [-f babelFormat] <inputfile> <outputfile>\n" + 
					"smi is default format (SMILES)\n" + 
					"For other formats openBabel will be used to perform file conversion\n");
			System.exit(1);
		}
		
		VcclabALOGPS vcclabsoap = new VcclabALOGPS();
		
		
		// The format is matched case-sensitively, so only lowercase "smi", "sdf" and "mol2" are
		// split into molecules.
		if(options.getSet().isSet("f")) vcclabsoap.fileFormat = options.getSet().getOption("f").getResultValue(0);
		vcclabsoap.inputFile = options.getSet().getData().get(0);
		vcclabsoap.outputFile = options.getSet().getData().get(1);
		
		vcclabsoap.getAlogpsXmlResults();
		
	}

	
}
