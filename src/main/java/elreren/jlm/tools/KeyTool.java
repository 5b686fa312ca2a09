package elreren.jlm.tools;

import elreren.cli.CommandLine;
import elreren.cli.ConsoleApp;
import elreren.crypto.DefaultJceProvider;
import elreren.debug.HexString;
import elreren.jlm.db.KeyDb;
import elreren.jlm.model.KeyModel;
import elreren.jlm.model.Password;

/**
 * The KeyTool class is the iterface tool used to create and manage
 * encryption keys for the software license tool. 
 */
public class KeyTool extends ConsoleApp
    implements KeyModel.KeyModelListener {

    /** The KeyModel used for license key creation and management. */
    private KeyModel _model;

    /**
     * Initializes and runs a KeyTool object.
     * 
     * @param args the command line arguments.
     */
    public static void main( String[] args ) {
        KeyTool keyTool= new KeyTool( args );
        keyTool.startApp();
    }

    /**
     * Constructor for KeyTool using default crypto provider.
     * 
     * @param args the command line arguments.
     */
    private KeyTool( String[] args ) {
        super( "elreren/jlm/tools/KeyTool", args );
        try {
            new DefaultJceProvider();
            CommandLine cmdLine= getCommandLine();
            _model= new 
                KeyModel( cmdLine.getOptionValue( "--db" ), 
                          cmdLine.getOptionValue( "--pwd" ) );
            _model.addKeyModelListener( this );
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Creates a key database.
     * 
     * @param cmdLine the CommandLine instance.
     */
    public void makedb( CommandLine cmdLine ) throws Exception {
        assertArguments( "makedb", 3, cmdLine );
        String path= cmdLine.getOptionValue( "--db" );
        String password= cmdLine.getOptionValue( "--pwd" );
        System.out.println( "Creating a new key databse in \"" + path + "\"..." );
        new KeyDb( path, new Password( password.toCharArray() ) ).close();
    }

    /**
     * Creates a license key.
     * 
     * @param cmdLine the CommandLine instance.
     */
    public void create( CommandLine cmdLine ) throws Exception {
        assertArguments( "create", 4, cmdLine );
        String label= cmdLine.getOptionValue( "--key" );
        System.out.println( "Creating a new LicenseKey with label \"" + label + "\"..." );
        _model.createLicenseKey( label );
    }

    /**
     * Removes a license key.
     * 
     * @param cmdLine the CommandLine instance.
     */
    public void remove( CommandLine cmdLine ) throws Exception {
        assertArguments( "remove", 4, cmdLine );
        String label= cmdLine.getOptionValue( "--key" );
        System.out.println( "Removing the LicenseKey with the name \"" + label + "\"..." );
        _model.removeLicenseKey( label );
    }

    /**
     * Displays the description of a key stored in the key database.
     * 
     * @param cmdLine the CommandLine instance.
     */
    public void view( CommandLine cmdLine ) throws Exception {
        assertArguments( "view", 4, cmdLine );
        String label= cmdLine.getOptionValue( "--key" );
        System.out.println( "Viewing the LicenseKey with the name \"" + label + "\"..." );
        if (!_model.keyExists( label )) {
            System.out.println( "The key \"" + label + "\" does not exist!" );
        }
        else
            System.out.println( _model.getLicenseKeyDescription( label ) );
    }

    /**
     * Displays the public key of a license key as a hex string.
     * 
     * @param cmdLine the CommandLine instance.
     */
    public void viewPublicKey( CommandLine cmdLine ) throws Exception {
        assertArguments( "viewPublicKey", 4, cmdLine );
        String label= cmdLine.getOptionValue( "--key" );
        byte[] encoded= 
            _model.getLicenseKey( label ).getSignatureKeyPair().getPublicKey().getEncoded();
        System.out.println( new HexString( encoded ) );
    }

    /**
     * Displays the encryption key of a license key as a hex string.
     * 
     * @param cmdLine the CommandLine instance.
     */
    public void viewEncryptionKey( CommandLine cmdLine ) throws Exception {
        assertArguments( "viewEncryptionKey", 4, cmdLine );
        String label= cmdLine.getOptionValue( "--key" );
        byte[] encoded= 
            _model.getLicenseKey( label ).getEncryptionKey().getValue().getEncoded();
        System.out.println( new HexString( encoded ) );
    }

    /**
     * Exports a key stored in the key database as Java.
     * 
     * @param cmdLine the CommandLine instance.
     */
    public void exportJava( CommandLine cmdLine ) throws Exception {
        assertArguments( "exportJava", 5, cmdLine );
        String label= cmdLine.getOptionValue( "--key" );
        String path= cmdLine.getOptionValue( "--out" );
        System.out.println( 
            "Exporting the LicenseKey with the name \"" + label + 
            "\"using exportJava..." );
        _model.exportLicenseKeyAsJava( label, path );
    }

    /**
     * Exports a key stored in the key database.
     * 
     * @param cmdLine the CommandLine instance.
     */
    public void exportTest( CommandLine cmdLine ) throws Exception {
        assertArguments( "exportTest", 5, cmdLine );
        String label= cmdLine.getOptionValue( "--key" );
        String path= cmdLine.getOptionValue( "--out" );
        System.out.println( 
            "Exporting the LicenseKey with the name \"" + label + 
            "\" using exportTest..." );
        _model.exportLicenseKey( label, path );
    }

    /**
     * Event handler that is called when the the KeyModel creates a key.
     * Displays a message informing the user that the key has been created.
     * 
     * @param event the KeyCreatedEvent
     */
    @Override
    public void created( KeyModel.KeyCreatedEvent event ) {
        System.out.println( "Finished creating LicenseKey " + 
                event.getLicenseKey().getName() );
    }

    /**
     * Event handler that is called when the the KeyModel removes a key.
     * Displays a message informing the user that the key has removed.
     * 
     * @param event the KeyRemovedEvent
     */
    @Override
    public void removed( KeyModel.KeyRemovedEvent event ) {
        System.out.println( "Removed LicenseKey " + event.getLicenseKey().getName() );
    }

    /**
     * Checks the number of arguments passed into a command and aborrt the
     * application if the number of arguments is incorrect.
     * 
     * @param command the command being executed
     * @param argCount the expected number of arguments
     * @param cmdLine the CommandLine instance.
     */
    private void assertArguments( 
        String command, int argCount, CommandLine cmdLine 
    ) {
        if (cmdLine.getFirstOption().getName().equalsIgnoreCase( command )) {
            if (cmdLine.getNumOptions() != argCount) {
                System.out.println( 
                    "\nInvalid number of arguments for the " + command + " command!"
                );
            }
            else
                return;
        }
        else
            System.out.println( "\nInvalid command: " + command );
        printUsageAndExit();
    }
}
