/*
 * Writes a Java source file from a template. It encrypts the contents of a property file,
 * hex-encodes them and puts them, with a class name, at marker lines. main takes the output name,
 * the property file path and the template path.
 */
package elreren.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import elreren.crypto.Cypher;
import elreren.string.HexTool;

public class LicenseGenerator {

	public static void main(String[] args) {

		try {
			if (args.length != 3) {
				printHelp();
				return;
			}
			String className = args[0];
			String filePath = args[1];
			String classFile = args[2];
			LicenseGenerator lg = new LicenseGenerator();
			lg.makeLicense(className, filePath, classFile);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void makeLicense(String className, String filePath, String classFile)
			throws FileNotFoundException, IOException {

		File file = new File(filePath);
		FileInputStream fis = new FileInputStream(file);
		String outFilePath = className;
		// The output path keeps any directories, while the class name is the part after the last
		// backslash; for out\MyLicense the file is out\MyLicense.java and the class is MyLicense.
		className = className.indexOf('\\') < 0 ? className : className
				.substring(className.lastIndexOf('\\') + 1);
		byte rBuffer[] = new byte[(int) file.length()];
		fis.read(rBuffer);

		// Decoded with the platform default charset before encryption.
		String rString = new String(rBuffer);
		fis.close();

		Cypher.Encryptor ce = new Cypher.Encryptor();
		String cString = ce.encrypt(new String(rString));
		cString = HexTool.stringToHex(cString);

		FileReader fileReader = new FileReader(classFile);
		BufferedReader inputReader = new BufferedReader(fileReader);
		FileWriter fw = new FileWriter(outFilePath + ".java");
		String tmpStr = "";
		while ((tmpStr = inputReader.readLine()) != null) {
			// Markers are tested in this order and the first match wins. Only the properties
			// marker is replaced inside its line; each other marker replaces the whole line.
			if (tmpStr.indexOf("//<class-name>") > -1)
				fw.write(className + "\n");
			else if (tmpStr.indexOf("//<class-constructor>") > -1)
				fw.write(className + "()\n");
			else if (tmpStr.indexOf("//<key>") > -1)
				fw.write("\"/*UNUSED*/\"");
			else if (tmpStr.indexOf("\"//<properties>\";") > -1)
				fw.write(tmpStr.replace("\"//<properties>\";", "\"" + cString + "\";") + "\n");
			else
				fw.write(tmpStr + "\n");
		}
		fw.flush();
		fw.close();
		inputReader.close();

	}

	private static void printHelp() {

		System.out.println("LicenseGenerator Usage:");
		System.out
				.println(">java LicenseGenerator <license-name> <property-file>");
	}

}
