package elreren.jlm.tools;

import java.util.StringTokenizer;

import elreren.cli.CommandLine;
import elreren.cli.ConsoleApp;
import elreren.crypto.DefaultJceProvider;
import elreren.io.TextFile;
import elreren.jlm.model.KeyModel;
import elreren.jlm.model.LicenseModel;
import elreren.jlm.model.SoftwareLicense;

/**
 * The LicenseTool class is the iterface tool used to create and manage
 * licenses using the license tool. Bascially, this is the main interface
 * to the software license tool. 
 */
public class LicenseTool extends ConsoleApp {

    /** The license key database. */
    private KeyModel _keyModel;

    /** The LicenseModel used to generate Licenses. */
    private LicenseModel _licenseModel;

    /**
     * Initializes and runs a LicenseTool object.
     * 
     * @param args the command line arguments.
     */
    public static void main( String[] args ) throws Throwable {
        new LicenseTool( args ).startApp();
    }

    /**
     * Constructor for LicenseTool using default crypto provider.
     * 
     * @param args the command line arguments.
     */
    private LicenseTool( String[] args ) throws Throwable {
        super( "elreren/jlm/tools/LicenseTool", args );
        new DefaultJceProvider();
        CommandLine cmdLine= getCommandLine();
        // xvalidate works without the key database
        if (!cmdLine.getFirstOption().getName().equals( "xvalidate" )) {
            _keyModel= new 
                KeyModel( cmdLine.getOptionValue( "--db" ), 
                          cmdLine.getOptionValue( "--pwd" ) );
            _licenseModel= new LicenseModel( _keyModel );
        }
    }


    /**
     * Creates a license file.
     * 
     * @param cmdLine the CommandLine instance.
     */
    public void create( CommandLine cmdLine ) throws Throwable {

        System.out.println( 
            "Creating license \"" + cmdLine.getOptionValue( "--out" ) + 
                "\" with key \"" + cmdLine.getOptionValue( "--key" ) + "\"..." 
        );

        // Create the license
        _licenseModel.createLicense( 
            cmdLine.getOptionValue( "--key" ), 
            cmdLine.getOptionValue( "--in" ),
            cmdLine.getOptionValue( "--out" ) );
    }

    /**
     * Views the decrypted content of a license file.
     * 
     * @param cmdLine the CommandLine instance.
     */
    public void view( CommandLine cmdLine ) throws Throwable {
        String keyName= cmdLine.getOptionValue( "--key" );
        String inFileName= cmdLine.getOptionValue( "--in" );
        System.out.println( "Viewing license \"" + inFileName + "\"..." );
        System.out.println( 
            _licenseModel.getLicenseContent( keyName, inFileName ) );
    }

    /**
     * Validate a license file.
     * 
     * @param cmdLine the CommandLine instance.
     */
    public void validate( CommandLine cmdLine ) throws Throwable {
        System.out.print( 
            "Validating license \"" + cmdLine.getOptionValue( "--in" ) + 
            " with key " + cmdLine.getOptionValue( "--key" ) + "\"..." );
        System.out.println( 
            _licenseModel.isLicenseFileValid( 
                cmdLine.getOptionValue( "--key" ),
                cmdLine.getOptionValue( "--in" ) )
        );
    }

    /**
     * Validate a license file without the license key database, using the
     * the public key and encryption key contained in the --xkeys file as
     * hex strings.
     * 
     * @param cmdLine the CommandLine instance.
     */
    public void xvalidate( CommandLine cmdLine ) throws Throwable {
        String inFileName= cmdLine.getOptionValue( "--in" );
        String keyFileName= cmdLine.getOptionValue( "--xkeys" );
        String keysString= new TextFile( keyFileName ).readAll();
        StringTokenizer st= new StringTokenizer( keysString );
        String publicKey= st.nextToken().trim();
        String encryptionKey= st.nextToken().trim();

        System.out.print( "Validating license \"" + inFileName + " with public" +
            " key " + publicKey + " and encryption key " + encryptionKey +
            "\"..." );

        SoftwareLicense sLicense= 
            SoftwareLicense.createSoftwareLicense( 
                publicKey, encryptionKey, inFileName );
        System.out.println( sLicense.isValid() );
    }
}
