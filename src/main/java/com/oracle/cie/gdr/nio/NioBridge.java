package com.oracle.cie.gdr.nio;

/**
 * The file-system bridge handed to the outside string substitution engine: it tells the engine
 * to read, back up and rewrite the substituted files through java.nio on the default file system.
 */
public class NioBridge
{
   /**
    * Creates a bridge to the default file system.
    */
   public NioBridge()
   {
   }
}
