package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.aldelix.io.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * For managing access into nodes within a particular file system directory.
 */
public abstract class FilesystemNode {

    /**
     * Initializes a new filesystem node, all of whose children will be
     * directories in the given file system directory.  If the directory
     * does not exist, it will be created.
     */
    protected FilesystemNode(File root_node) {
        _root = root_node;
        if(_root.exists()) {
            if(!_root.isDirectory()) {
                throw new IllegalArgumentException("The root must be a directory.");
            }
        } else {
            // mkdirs also creates any missing parent directories of the root.
            _root.mkdirs();
        }
    }

    /**
     * Obtains the prefix which signifies subnode names.
     */
    protected abstract String getSubnodePrefix();


    /*
    ---------------------------------------------------------------------
                                   SUBNODES
    ---------------------------------------------------------------------
    */

    /**
     * Obtains the number of subnodes -- i.e., child directories -- which exist
     * in this node.  The names and order of these directories will be irrelevant.
     */
    protected int getNumberSubnodes() {
        int count = 0;
        // listFiles returns null if the root is not a readable directory, so the loop needs the
        // root to exist. Plain files are not counted, but directories of any name are, prefixed or
        // not.
        File[] kids = _root.listFiles();
        for(int i = 0; i < kids.length; i++) {
            if(kids[i].isDirectory()) count++;
        }
        return count;
    }

    /**
     * Creates the next subnode, which will be the next number greater than the others.
     */
    protected File createSubnode() {
        // The directory count is only a first guess; the search starts no lower than one past the
        // highest existing number, so numbers are never reused while a higher one exists.
        int sub_num = Math.max(getNumberSubnodes(), nextAfterHighest(getSubnodePrefix(), ""));
        File sub = new File(_root, getSubnodePrefix() + sub_num);
        while(sub.exists()) {
            sub_num++;
            sub = new File(_root, getSubnodePrefix() + sub_num);
        }
        sub.mkdir();
        return sub;
    }

    /**
     * Retrieves an existing subnode with the given number.  If the subnode
     * does not exist, null is returned.
     */
    protected File getSubnode(int subnode_number) {
        // Obtain the subnode directory.
        File sub = new File(_root, getSubnodePrefix() + subnode_number);
        if(!sub.exists()) return null;
        else return sub;
    }

    /**
     * Deletes a numbered subnode from the system.
     */
    protected void deleteSubnode(int subnode_number) {
        File subtxn = new File(_root, getSubnodePrefix() + subnode_number);
        if(subtxn.exists()) {
            FileUtilities.deleteDirectoryAndContents(subtxn);
        }
    }

    /**
     * Deletes all subnodes and the root of this node itself in the file system.
     */
    protected void deleteAllNodes() {
        FileUtilities.deleteDirectoryAndContents(_root);
    }

    /*
    ---------------------------------------------------------------------
                                  NUMBERED LEAVES
    ---------------------------------------------------------------------
    */

    /**
     * Obtains the number of files which have a given prefix + ordinal number.
     */
    protected int getNumberNumberedLeaves(String prefix) {
        return _root.listFiles(new NamePrefixFilter(prefix)).length;
    }

    /**
     * Creates the next numbered file leaf with the given prefix.  Its number
     * will be the next greater than existing entries.  It is the responsibility
     * of the caller is write content to the resulting File.
     */
    protected File createNumberedLeaf(String prefix, String suffix) {
        // The same count-then-probe scheme as createSubnode, with the suffix included in both the
        // probe and the created name.
        int file_num = Math.max(getNumberNumberedLeaves(prefix), nextAfterHighest(prefix, suffix));
        File leaf_file = new File(_root, prefix + file_num + suffix);
        while(leaf_file.exists()) {
            file_num++;
            leaf_file = new File(_root, prefix + file_num + suffix);
        }
        try {
            // If createNewFile returns false because the name appeared after the probe, the
            // existing file is still returned. Only an IOException gives null.
            leaf_file.createNewFile();
            return leaf_file;
        } catch(IOException e) {
            return null;
        }
    }

    /**
     * Returns one more than the highest number among entries named prefix + number + suffix,
     * or 0 if there are none.
     */
    private int nextAfterHighest(String prefix, String suffix) {
        int next = 0;
        File[] kids = _root.listFiles();
        for(int i = 0; i < kids.length; i++) {
            String name = kids[i].getName();
            if(name.length() <= prefix.length() + suffix.length()) continue;
            if(!name.startsWith(prefix) || !name.endsWith(suffix)) continue;
            try {
                int n = Integer.parseInt(name.substring(prefix.length(), name.length() - suffix.length()));
                if(n >= next) next = n + 1;
            } catch(NumberFormatException e) {
                // Not a numbered entry.
            }
        }
        return next;
    }

    /**
     * Retrieves an existing numbered file leaf at the given index in this node.
     * If the file does not exist, null is returned.
     */
    protected File getNumberedLeaf(String prefix, int leaf_number) {
        // The name is built without a suffix, so lookup and delete only match leaves created with
        // an empty suffix.
        File f = new File(_root, prefix + leaf_number);
        // It is the responsibility of the caller to create the leaf
        // file node if necessary.
        if(!f.exists()) return null;
        else return f;
    }

    /**
     * Deletes a numbered leaf from the node.
     */
    protected void deleteNumberedLeaf(String prefix, int leaf_number) {
        File f = new File(_root, prefix + leaf_number);
        if(f.exists()) {
            f.delete();
        }
    }

    /*
    ---------------------------------------------------------------------
                                 INSTANCE DATA
    ---------------------------------------------------------------------
    */

    protected File _root;
}
