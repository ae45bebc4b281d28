package com.fenbetix.protocol.snmp;

import com.fenbetix.util.BytesUtil;
import com.fenbetix.util.CTreeNode;
import com.fenbetix.util.Logger;
import com.fenbetix.util.MibFile;
import com.fenbetix.util.MibLookup;
import com.fenbetix.util.MibParseException;
import com.fenbetix.util.MibTreeNode;
import com.fenbetix.util.ResourceUtil;
import com.fenbetix.util.StringUtil;
import com.fenbetix.util.Syntax;

import java.io.IOException;
import java.util.Vector;

/**
 * Static facade over MibLookup and MibFile; the private constructor keeps it from being
 * instantiated from outside.
 */
public final class MibUtil
{
   private static MibUtil instance = new MibUtil();
   
   private MibUtil(){
   }
   
   /**
    * Loads MIB file(s)
    * @param source An array containing MIB sources.
    * @throws IOException Error occurs reading MIB files
    * @throws MibParseException Syntax error occurs when parsing MIB file(s)
    */
   public static void loadMibs(String[] source) throws IOException, MibParseException
   {
      loadMibs(source, true);
   }
   
   /**
    * Loads MIB file(s)
    * @param source An array containing MIB sources.
    * @param recursively Whether to recursively load dependencies 
    * specified by IMPORTS clause. Default is true.
    * @throws IOException Error occurs reading MIB files
    * @throws MibParseException Syntax error occurs when parsing MIB file(s)
    */
   public static void loadMibs(String[] source, boolean recursively)
      throws IOException, MibParseException
   {
      MibLookup.loadMibs(source, recursively);
   }
   
   /**
    * Loads MIB file(s)
    * @param source An array containing MIB sources.
    * @param contextName Usually file name or URL of the MIB.
    * @throws IOException Error occurs reading MIB files
    * @throws MibParseException Syntax error occurs when parsing MIB file(s)
    */
   public static void loadMibs(String[] source, String contextName)
      throws IOException, MibParseException
   {
      loadMibs(source, true, contextName);
   }
   
   /**
    * Loads MIB file(s)
    * @param source An array containing MIB sources.
    * @param recursively Whether to recursively load dependencies 
    * specified by IMPORTS clause. Default is true.
    * @param contextName Please refer to loadMibs(String[], String)
    * @throws IOException Error occurs reading MIB files
    * @throws MibParseException Syntax error occurs when parsing MIB file(s)
    */
   public static void loadMibs(String[] source,
         boolean recursively, String contextName)
      throws IOException, MibParseException
   {
      MibLookup.loadMibs(source, recursively, contextName);
   }
   
   /**
    * Loads MIB file
    * @param source MIB source.
    * @throws IOException Error occurs reading MIB files
    * @throws MibParseException Syntax error occurs when parsing MIB file(s)
    */
   public static void loadMib(String source)
      throws IOException, MibParseException
   {
      loadMib(source, null);
   }
   
   /**
    * Loads MIB file
    * @param source MIB source.
    * @param contextName Please refer to loadMibs(String[], String)
    * @throws IOException Error occurs reading MIB files
    * @throws MibParseException Syntax error occurs when parsing MIB file(s)
    */
   public static void loadMib(String source, String contextName)
      throws IOException, MibParseException
   {
      loadMib(source, true, contextName);
   }
   
   /**
    * Loads MIB file
    * @param source MIB source.
    * @param recursively Whether to recursively load dependencies 
    * specified by IMPORTS clause. Default is true.
    * @throws IOException Error occurs reading MIB file
    * @throws MibParseException Syntax error occurs when parsing MIB file(s)
    */
   public static void loadMib(String source, boolean recursively)
      throws IOException, MibParseException
   {
      loadMib(source, recursively, null);
   }
   
   /**
    * Loads MIB file
    * @param source MIB source.
    * @param recursively Whether to recursively load dependencies 
    * specified by IMPORTS clause. Default is true.
    * @param contextName Usually file name or URL of the MIB.
    * @throws IOException Error occurs reading MIB file
    * @throws MibParseException Syntax error occurs when parsing MIB file(s)
    */
   public static void loadMib(String source, boolean recursively, String contextName)
      throws IOException, MibParseException
   {
      MibLookup.loadMib(source, recursively, contextName);
   }
   
   /**
    * Loads the MIB-II file (RFC1213.MIB) from the resources.
    * Errors are logged.
    */
   public static void loadMib2()
   {
      try
      {
         // Any failure, including a missing RFC1213.MIB resource, is caught and only logged, so
         // callers get no signal. The resource URL string becomes the context name, and unloadMib
         // must be given that string to remove this MIB.
         MibLookup.loadMib(ResourceUtil.getResourceAsReader("RFC1213.MIB"),
               ResourceUtil.getResource("RFC1213.MIB").toString());
      }
      catch (Exception ex)
      {
         Logger.error(ex);
      }
   }
   
   /**
    * Remove mibNode tree loaded by contextName.
    * @param contextName Please refer to loadMibs(String[], String)
    */
   public static void unloadMib(String contextName)
   {
      MibLookup.unloadMib(contextName);
   }
   
   /**
    * Remove all MIB information
    */
   public static void unloadAllMibs()
   {
      MibLookup.unloadAllMibs();
   }
   
   /**
    * Checks whether there are MIB files ever loaded
    * @return true if at least one MIB file has been loaded,
    * false otherwise.
    */
   public static boolean isMibFileLoaded()
   {
      return MibFile.isMibFileLoaded();
   }
   
   /**
    * Looks up OID by its name or value.
    * @param oid OID name or value
    * @return the OID, or null if not found
    */
   public static SnmpOID lookupOID(String oid)
   {
      return lookupOID(oid, null);
   }

   /**
    * Looks up OID by its name or value.
    * @param oid OID name or value.
    * @param moduleName The module name from which the oid name comes.
    * @return the OID, or null if not found
    */
   public static SnmpOID lookupOID(String oid, String moduleName)
   {
      // decide what kind of argument is it
      boolean startWithDot = oid.startsWith(".");
      // Accepted forms are a plain name ("sysDescr"), a numeric OID ("1.3.6.1.2.1.1.1.0"), a name
      // followed by numeric arcs ("sysDescr.0") and a dotted name path ("system.sysDescr.0"). A
      // leading dot is ignored. A null oid throws NullPointerException.
      if (startWithDot) oid = oid.substring(1);
      int pos = oid.indexOf(".");
      if (pos < 0)
      {
         String module = null;
         // A module name is passed on as "name:module", so the name is resolved within that
         // module.
         if (moduleName != null)
            module = oid + ":" + moduleName;
         else
            return MibLookup.lookupOID(oid);
         return MibLookup.lookupOID(module);
      }
      String firstPart = oid.substring(0, pos);
      String remainingPart = oid.substring(pos+1);
      // Only the first arc decides the numeric form. The whole string then goes to SnmpOID with no
      // MIB lookup.
      if (BytesUtil.isDigit(firstPart)) return new SnmpOID(oid);
      
      // a numeric part after the first name is resolved relative to the first name
      boolean relativeToFirst = BytesUtil.isDigit(remainingPart);
      if (!relativeToFirst)
      {
         // When the remainder has several arcs, only the second arc is tested, so "sysDescr.0" and
         // "ifDescr.1.2" are both resolved relative to the first name.
         int pos2 = oid.indexOf(".", pos+1);
         if (pos2<0) pos2 = oid.length();
         String secondPart = oid.substring(pos+1, pos2);
         relativeToFirst = BytesUtil.isDigit(secondPart);
      }
      
      if (!relativeToFirst)
      {
         // Each name part is searched under the node found for the previous part, ignoring case.
         // Because the first part is not numeric, found is set before any break. A name that does
         // not resolve makes the whole lookup return null.
         String[] splittedString = StringUtil.parse(oid, '.');
         
         // walk the name parts through the MIB tree
         MibTreeNode found = null;
         boolean hasNumericSuffix = false;
         
         int i = 0;
         for (; i<splittedString.length; i++)
         {
            String s = splittedString[i];
            if (BytesUtil.isDigit(s))
            {
               // The first numeric part ends the name. For example, "ifTable.ifEntry.ifDescr.3"
               // stops at "3" and appends ".3". Every part after it is appended as well.
               hasNumericSuffix = true;
               break;
            }
            if (found==null)
            {
               found = MibLookup.searchIgnoreCase(s);
            }
            else
            {
               found = found.searchIgnoreCase(s);
            }
            if (found==null)
            {
               return null;
            }
         }
         
         SnmpOID returnedOid = found.getOID();
         if (hasNumericSuffix)
         {
            String last = "." + splittedString[i];
            for (int j=i+1; j<splittedString.length; j++)
               last += "." + splittedString[j];
            returnedOid.append(last);
         }
         if (!found.isScalarNode())
         {
            return returnedOid;
         }
         
         // Scalars always come back with a single instance .0: "system.sysDescr" gets ".0" added,
         // and "system.sysDescr.0" is left as is.
         if (!returnedOid.endsWith(".0"))
            returnedOid.append(".0");
         return returnedOid;
      }
      
      String qualifiedName = null;
      if (moduleName != null)
         qualifiedName = firstPart + ":" + moduleName;
      else
         qualifiedName = firstPart;
      // The first name, qualified by module if one is given, supplies the base OID. The numeric
      // remainder is appended to it verbatim.
      SnmpOID baseOid = MibLookup.lookupOID(qualifiedName);
      if (baseOid == null) return null;
      
      SnmpOID returnedOid = baseOid.append(remainingPart);
      // For a scalar, the base lookup may already end in the instance .0, so appending "0" yields
      // ".0.0". The last arc is then dropped to keep one instance arc. Non-scalar results keep the
      // appended arcs untouched.
      if (!MibLookup.isScalarNode(firstPart)) return returnedOid;
      else if (returnedOid.endsWith(".0.0"))
      {
         returnedOid = returnedOid.suboid(0, returnedOid.getLength()-1);
      }
      return returnedOid;
   }

   /**
    * Translates OID value
    * @param oid Original OID name
    * @param withFullPath whether to show the full name or short name.
    * @return translated OID if succeeds, null if fails
    */
   public static String translateOID(String oid, boolean withFullPath)
   {
      // The string is first tried as a key known to MibLookup. Only on a miss is it parsed as a
      // numeric OID and matched by value.
      MibTreeNode treeNode = MibLookup.get(oid);
      if (treeNode != null)
         return formatOIDName(oid, treeNode, withFullPath);
      
      // look up by value
      treeNode = MibLookup.searchOther(new SnmpOID(oid));
      if (treeNode == null) return null;
      return formatOIDName(oid, treeNode, withFullPath);
   }

   /**
    * Translates OID value
    * @param oid Original OID value
    * @param withFullPath whether to show the full name or short name.
    * @return translated OID if succeeds, null if fails
    */
   public static String translateOID(SnmpOID oid, boolean withFullPath)
   {
      return translateOID(oid.toString(), withFullPath);
   }
   
   /**
    * Translates OID value
    * @param oid Indicates which OID value needs to be translated
    * @param value OID value
    * @return translated OID value if succeeds, otherwise the original oid value
    */
   public static String translateValue(String oid, String value)
   {
      // MibLookup.get may return null; translateSyntax then returns null and the raw value is
      // handed back.
      String translatedValue = translateSyntax(value, MibLookup.get(oid));
      return translatedValue != null ? translatedValue : value;
   }
   
   /**
    * Translates OID value
    * @param oid Indicates which OID value needs to be translated
    * @param value OID value
    * @return translated OID value if succeeds, otherwise the original oid value
    */
   public static String translateValue(SnmpOID oid, String value)
   {
      return translateValue(oid.toString(), value);
   }

   /**
    * Translates a OID's name/value, and its value.
    * @param oid OID name or value.
    * @param value The OID's value. Used for interpreting symbolic names of
    * integer values.
    * @param withFullPath whether to show the full name or short name.
    * @return NameValue which contains the translated OID's name and its
    * value. Null if unable to lookup OID.
    */
   public static NameValue translate(String oid, String value, boolean withFullPath)
   {
      // Unlike translateOID, only the direct lookup is tried, with no match-by-value fallback. An
      // OID unknown to MibLookup.get therefore yields null.
      MibTreeNode treeNode = MibLookup.get(oid);
      if (treeNode == null) return null;
      String name = formatOIDName(oid, treeNode, withFullPath);
      String tvalue = translateSyntax(value, treeNode);
      return new NameValue(name, tvalue);
   }

   /**
    * Translates a OID's value, and its value.
    * @param oid OID value.
    * @param value The OID's value. Used for interpreting symbolic names of
    * integer values.
    * @param withFullPath whether to show the full name or short name.
    * @return NameValue which contains the translated OID's name and its
    * value. Null if unable to lookup OID.
    */
   public static NameValue translate(SnmpOID oid, String value, boolean withFullPath)
   {
      return translate(oid.toString(), value, withFullPath);
   }

   /**
    * Parses MIB file and create a CTreeNode object
    *
    * @param mibFileName MIB file name
    * @return MibTreeNode if no syntax error.
    * @throws MibParseException if syntax error exists in the MIB file.
    *
    * @throws IOException
    */
	public static MibTreeNode parseMib(String mibFileName) throws IOException, MibParseException {
		return parseMib(mibFileName, true);
	} 
	
	/**
	 * Parses MIB file and create a CTreeNode object
	 *
	 * @param mibSource              MIB file name or url
	 * @param recursivelyLoadImports if true, dependent MIB files will be
	 *                               recursively loaded 
	 * @return parsed MIB tree node.
	 * @throws IOException Error occurs reading MIB file
	 * @throws MibParseException Syntax error occurs when parsing MIB file
	 */
	public static MibTreeNode parseMib(String mibSource, boolean recursivelyLoadImports)
			throws IOException, MibParseException {
		MibFile mf = MibFile.loadMib(mibSource, recursivelyLoadImports);
		MibTreeNode root = mf.getRoot();
		// A parsed file with no root yields null. When a root exists, the file's trap definitions
		// are attached to it.
		if (root != null) {
			root.setTrapNodes(mf.getTraps());
		}
		return root;
	}



  /**
   * Parses MIB files and create a CTreeNode object while merge the OID
   * tree into one tree.
   *
   * @param mibFiles MIB file name
   * @return MibTreeNode if no syntax error.
   * @throws MibParseException if syntax error exists in the MIB file.
   * @throws IOException
   */
  public static MibTreeNode parseMibs(String[] mibFiles)
      throws IOException, MibParseException
  {
    return parseMibs(mibFiles, true);
  }
  
  /**
   * Parses MIB files and create a CTreeNode object while merge the OID
   * tree into one tree.
   * 
   * @see MibUtil#parseMib(String,boolean)
   */
  public static MibTreeNode parseMibs(String[] mibSource, boolean recursivelyLoadImports)
			throws IOException, MibParseException {
		// mibSource must hold at least one entry. The first file's tree is the merge target and
		// the only one loaded with recursivelyLoadImports; later files use the single-argument
		// loadMib.
		MibFile mf = MibFile.loadMib(mibSource[0], recursivelyLoadImports);
		Vector traps = new Vector();
		traps.addAll(mf.getTraps());
		for (int i = 1; i < mibSource.length; i++) {
			MibFile mf2 = MibFile.loadMib(mibSource[i]);
			if (mf2 == null)continue;
			// Traps are collected from every later file, even one whose tree is skipped below for
			// lacking a root.
			traps.addAll(mf2.getTraps());
			CTreeNode root = mf2.getRoot();
			if (root == null) continue;
			// Only the first grandchild of each later file's root is passed to addOtherSubTree.
			CTreeNode child = root.getFirstChild();
			if (child != null)
				mf.addOtherSubTree((MibTreeNode) child.getFirstChild());
		}
		MibTreeNode root = mf.getRoot();
		if (root != null) {
			root.setTrapNodes(traps);
		}
		return root;
	}

  /**
   * Parses MIB file(s) and builds a CTreeNode for every MIB file.
   *
   * @param mibFileNames array contains the names of MIB files
   * @return an array of MibTreeNode object which is one-to-one correspondent
   * to the MIB file names
   *
   * @throws IOException
   * @throws MibParseException
   */
	public static MibTreeNode[] parseMibsWithoutMerge(String[] mibFileNames)
			throws IOException, MibParseException {
		return parseMibsWithoutMerge(mibFileNames, true);
	}
	
	/**
	 *  Parses MIB file(s) and builds a CTreeNode for every MIB file.
	 *  
	 *  @see MibUtil#parseMibs(String[],boolean)
	 */
	public static MibTreeNode[] parseMibsWithoutMerge(String[] mibFileNames, boolean recursivelyLoadImports)
		throws IOException, MibParseException {
		// Index i of the result holds the tree for mibFileNames[i]. Each file is parsed on its
		// own, and the first failure aborts the call with no partial result.
		MibTreeNode nodes[] = new MibTreeNode[mibFileNames.length];
		for(int i=0; i<nodes.length; i++)
		{
			nodes[i] = parseMib(mibFileNames[i], recursivelyLoadImports);
		}
		return nodes;
	}
  
   private static String translateSyntax(String value, MibTreeNode treeNode)
   {
      if (treeNode == null) return null;
      Syntax syntax = treeNode.getSyntax();
      String syntaxName = treeNode.getSyntaxType();
      
      // BITS and FcPortFCClass values go through item-by-item label mapping, even when the node
      // has no Syntax. Other types map the whole value through the Syntax, e.g. an enumerated
      // integer to its label.
      if (syntaxName.equals("BITS") || syntaxName.equals("FcPortFCClass"))
      {
         return translateBits(value, treeNode);
      }
   
      // Without a Syntax, or with no entry for the value, the raw value is returned unchanged.
      if (syntax == null) return value;
      String translated = syntax.get(value);
      return translated != null ? translated : value;
   }
   
   private static String translateBits(String value, MibTreeNode treeNode)
   {
      boolean hasBit = value.indexOf("{") >= 0;
   
      SnmpBits bits = new SnmpBits();
      int pos = value.indexOf("{");
      // A value not already in "{...}" form is taken as octet-string bytes and rendered by
      // SnmpBits into brace form before its items are mapped. A value with "{" but no "}" makes
      // substring throw.
      if (pos < 0)
      {
         bits.setValue(SnmpOctetString.getBytes(value));
         value = bits.toString();
         pos = value.indexOf("{");
      }
   
      int end = value.indexOf("}");
      String v = value.substring(pos+1, end);
      // Each comma-separated item becomes its Syntax label if it has one and stays verbatim
      // otherwise. The items are rejoined with ", " inside braces, so "{1,3}" becomes "{a, 3}"
      // when only 1 has the label "a".
      String[] a = StringUtil.parse(v, ',', true);
      Syntax syntax = treeNode.getSyntax();
      String s = "{";
      boolean first = true;
      for (int i=0; i<a.length; i++)
      {
         String s1 = null;
         if (syntax != null)
            s1 = syntax.get(a[i]);
         if (!first) s += ", ";
         else first = false;
         if (s1 != null)
            s += s1;
         else
            s += a[i];
      }
      s += "}";
      return s;
   }

   private static String formatOIDName(String oid, MibTreeNode treeNode, boolean withFullPath)
   {
      if (treeNode == null) return null;
      SnmpOID nodeValue = treeNode.getOID();
      
      // The suffix is whatever oid carries beyond the node's own OID. An oid ending in ".0" always
      // keeps ".0". A longer numeric oid keeps its extra arcs: a column at ...2.2.1.2 looked up as
      // ...2.2.1.2.5 keeps the arcs from 5 on. An oid no longer than the node gets no suffix.
      String suffix = ".0";
      if (!oid.endsWith(".0"))
      {
         SnmpOID longOid = new SnmpOID(oid);
         if (nodeValue.getLength() < longOid.getLength())
         {
            suffix = longOid.suboid(nodeValue.getLength(), longOid.getLength()).toString();
         }
         else suffix = "";
      }
   
      // withFullPath picks the node's full name, otherwise its short name; the suffix is appended
      // in both cases.
      return withFullPath ? treeNode.getFullName()+suffix: treeNode.getName()+suffix;
   }


}
