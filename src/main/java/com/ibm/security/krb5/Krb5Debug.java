/*
 * Filters console debug output by level. A static bit set of enabled levels is filled once at
 * class load: a configuration string is read under a privileged action and parsed token by token.
 * The out and exception methods check that set before printing a level prefix, the instance tag
 * and the message. set and unset change the shared set later, and a failure while printing resets
 * it to empty. Every fixed text is decoded from character arrays in static initialisers, so the
 * arrays must be built before the static block that reads them.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 *      Kerberos 5 debug utility. It only prints out the debug messages
 *      for the debug levels that are turned on. Without debug on, the
 *      messages are not shown. The debug setting is read once when the
 *      class is loaded and can be changed afterwards with set and unset.
 */


public class Krb5Debug {

   /*      Debug levels  */
   public static final int    ALL               =1;
   public static final int    OFF               =2;
   public static final int    CCACHE            =3;
   public static final int    AS                =4;
   public static final int    CONFIG            =5;
   public static final int    EXCEPTION         =6;
   public static final int    CRYPTO            =7;
   public static final int    KTAB              =8;
   public static final int    KDC               =9;
   public static final int    RCACHE            =10;
   public static final int    TGS               =11;
   public static final int    TOOL              =12;
   public static final int    UTIL              =13;

   /**
    * LAST is the highest valid level. isValidLevel accepts ALL through LAST, and bitSetSize is
    * LAST+1, so each level number indexes both the bit set and the 14-entry levelPrefixes
    * directly. A new level needs LAST, a prefix entry, a parse branch and a description branch.
    */
   public static final int    LAST              =UTIL;

   /*      Encoder used to print byte arrays      */

   private HexDumpEncoder hexEncoder = new HexDumpEncoder();

   /* printed after the level prefix of every message   */
   private String             tag;

   /*      Decoded message texts   */
   private static final String[] messages= {
      /* no 0 */     decryptString(decryptChars("")),
      /* no 1 */     decryptString(decryptChars("")),
      /* no 2 */     decryptString(decryptChars("")),
      /* no 3 */     decryptString(decryptChars("")),
      /* no 4 */     decryptString(decryptChars("")),
      /* no 5 */     decryptString(decryptChars("")),
      /* no 6 */     decryptString(decryptChars("")),
      /* no 7 */     decryptString(decryptChars("")),
      /* no 8 */     decryptString(decryptChars("")),
   	/* no 9 */	   decryptString(decryptChars("")),
   	/* no 10*/     decryptString(decryptChars("")),
   	/* no 11*/     decryptString(decryptChars("")),
   	/* no 12*/     decryptString(decryptChars("")),
   	/* no 13*/     decryptString(decryptChars("")),
   	/* no 14*/     decryptString(decryptChars("")),
   	/* no 15*/     decryptString(decryptChars("")),
   	/* no 16*/     decryptString(decryptChars("")),
      /* no 17*/     decryptString(decryptChars("")),
      /* no 18*/     decryptString(decryptChars("")),
      /* no 19*/	   decryptString(decryptChars("")),
      /* no 20*/     decryptString(decryptChars("")),
   	/* no 21*/	   decryptString(decryptChars("")),
   	/* no 22*/     decryptString(decryptChars("")),
   	/* no 23*/	   decryptString(decryptChars("")),
   	/* no 24*/	   decryptString(decryptChars("")),
   	/* no 25*/	   decryptString(decryptChars("")),
   	/* no 26*/     decryptString(decryptChars("")),
   	/* no 27*/	   decryptString(decryptChars("")),
   	/* no 28*/	   decryptString(decryptChars("")),
   	/* no 29*/	   decryptString(decryptChars("")),
      /* no 30*/     decryptString(decryptChars("")),
   	/* no 31*/     decryptString(decryptChars("")),
   	/* no 32*/     decryptString(decryptChars("")),
   	/* no 33*/	   decryptString(decryptChars("")),
   	/* no 34*/	   decryptString(decryptChars("")),
   	/* no 35*/     decryptString(decryptChars("")),
   	/* no 36*/     decryptString(decryptChars("")),
   	/* no 37*/     decryptString(decryptChars(""))
   };

   /*      Prefix printed before the messages of each level   */

   static private final String[] levelPrefixes = {
                                decryptString(decryptChars("")), 
   	                        decryptString(decryptChars("")), 
   	                        decryptString(decryptChars("")), 
   	                        decryptString(decryptChars("")), 
   	                        decryptString(decryptChars("")),
   	                        decryptString(decryptChars("")), 
   	                        decryptString(decryptChars("")),
   	                        decryptString(decryptChars("")), 
   	                        decryptString(decryptChars("")), 
   	                        decryptString(decryptChars("")), 
   	                        decryptString(decryptChars("")), 
   	                        decryptString(decryptChars("")), 
   	                        decryptString(decryptChars("")), 
   	                        decryptString(decryptChars(""))
   };

   /*      Debug configuration string   */
   private static String configuration;

   private static final int bitSetSize = LAST+1;
   /*      Bitset to hold enabled debug levels   */
   private static BitSet enabledLevels = new BitSet(bitSetSize);

   /*      Description of current debug level   */
   private static String description;

   /*      Text printed by parseConfiguration before the program exits   */
   private static String helpText;

   static {

      // Any exception from reading or parsing the configuration lands in the catch below, which
      // falls back to KDC output only.
      try {

      	 helpText = decryptString(decryptChars(""));

   	   // The action runs with this class's privileges, so the read does not depend on the calling
   	   // code's permissions. A null result leaves only the OFF bit set in parseConfiguration.
   	   configuration = 
   	      AccessController.doPrivileged(new GetDebugPropertyAction());

   	   // Parsing has to come first, because updateDescription builds its text from the bits that
   	   // parsing sets.
   	   parseConfiguration();
   	   updateDescription();
   	   
   	} catch (Exception e) {

   	   System.err.println(decryptString(decryptChars("")) + e.toString());
   	   // Fallback state: KDC is the only enabled level and configuration is dropped.
   	   enabledLevels.set(Krb5Debug.KDC);
   	   configuration = null;
   	}
   }
   
   public Krb5Debug(){
   	  // Delegates with null, which the other constructor turns into an empty tag.
   	  this(null);
   }
   
   public Krb5Debug(String tagName) {
   	    // Only the constructors assign tag, and a null name becomes "", so tag is never null after
   	    // construction.
   	    if (tagName != null)
        	tag = tagName;
        else
            tag = "";
    }


   /* print a message to System.out if debug is on for the level */
   public void out(int level, String msg)
   {

	   // ALL and OFF are switches, not message levels, so nothing is printed under them even when
	   // they are enabled.
	   if ((level == OFF) || (level == ALL) ) {
   	   	  return;
   	   }

	   try {
   	      String line;

   	      // on(level) is also true whenever ALL is set.
   	      if(!on(level))
	         return; 

	      // The prefix is indexed by level. With ALL set, level 20 passes on(20), but
	      // levelPrefixes[20] is out of range; the catch below then turns all debug output off.
	      if (tag != null)
   	   	     line = levelPrefixes[level] + tag + msg;
   	      else
   	   	     line = levelPrefixes[level] + msg;

   	      System.out.println(line);
   	      System.out.flush();

   	   } catch (Exception e) {
   	   	  // Recovery replaces the bit set with an empty one, silencing every level, and refreshes
   	   	  // the description.
   	   	  System.out.println(messages[1] + e.toString());
   	   	  enabledLevels = new BitSet(bitSetSize);
   		  updateDescription();
   	   }

   	return;
	}

	/**
	 * Byte-array form: null prints messages[2] instead of a dump.
	 */
	public void out(int level, byte[] value){

	      String line;

		  if ( (level == ALL) || (level == OFF) )
   	       return;

		  try {

   	     if (!on(level))
   	        return;

	     if (value == null) {
	     
	     	 if (tag != null)
   	   	     	 line = levelPrefixes[level] + tag + messages[2];
   	     	 else
   	   	     	 line = levelPrefixes[level] + messages[2];

	     } else {

	     	 // The hex dump can span several lines; the prefix and tag appear only before the
	     	 // first one.
	     	 String hexValue = hexEncoder.encodeBuffer(value);

	     	 if (tag != null)
   	   	     	 line = levelPrefixes[level] + tag + hexValue;
   	     	 else
   	   	     	 line = levelPrefixes[level] + hexValue;	     
	     }

   	     System.out.println(line);
   	     System.out.flush();

   	   } catch (Throwable e) {
   	     enabledLevels = new BitSet(bitSetSize);
   		 updateDescription();
   	   }

	   
	 }

	 /* the label is not printed */
	 void outputBytes(int level, byte[] bytes, String label) {
	 	
	    // Same filtering and null handling as out(int, byte[]).
	    out(level, bytes);
	 }

   /*      is any debug on?  */
   public static boolean on(){

   	  // The OFF bit is not tested, so the state {OFF}, left when the configuration is null, counts
   	  // as no debug on.
   	  if (enabledLevels.get(Krb5Debug.KDC) ||
   	  	      enabledLevels.get(Krb5Debug.CCACHE) ||
   	  	      enabledLevels.get(Krb5Debug.CONFIG) ||
   	  	      enabledLevels.get(Krb5Debug.EXCEPTION) ||
   	  	      enabledLevels.get(Krb5Debug.CRYPTO) ||
   	  	      enabledLevels.get(Krb5Debug.ALL) ||
   	  	      enabledLevels.get(Krb5Debug.AS) ||
   	  	      enabledLevels.get(Krb5Debug.TGS) ||
   	  	      enabledLevels.get(Krb5Debug.KTAB) ||
   	  	      enabledLevels.get(Krb5Debug.RCACHE) ||
   	  	      enabledLevels.get(Krb5Debug.UTIL) ||
   	  	      enabledLevels.get(Krb5Debug.TOOL) )
   	      return true;
	  return false;
   }

   /*      is debug on for level?                                   */

   public static boolean on(int level) {
   	  // ALL works as a wildcard for every level number.
   	  return ((enabledLevels.get(level)) || (enabledLevels.get(ALL)));
   }

   /* set a particular level on, OFF clears all levels  */
   public synchronized void set(int level) {
      // OFF installs a new empty set instead of setting the OFF bit. set does not call
      // updateDescription.
      switch(level) {
      	 case OFF:
      	 enabledLevels = new BitSet(bitSetSize);
      	     break;
      	 default: {
      	 	// Out-of-range levels are ignored without error.
      	 	if (isValidLevel(level)) {
                  enabledLevels.set(level);
    	    }                    
            break;      	 	  
      	 }
      }
      return;
   }

   private boolean isValidLevel(int level) {
   	    if (level < Krb5Debug.ALL || level > Krb5Debug.LAST)
   	        return false;
   	    else
   	        return true;
   }

   /* unset a particular level, ALL clears all levels */
   public void unset(int level) {
   	  // Clearing one level while ALL is set has no visible effect: with ALL and KDC on, unset(KDC)
   	  // still leaves on(KDC) true.
   	  switch (level) {   	  	
  	  	case OFF:
   	  	    break;
   	  	case ALL:
   	  	    enabledLevels = new BitSet(bitSetSize);
   	  	    break;
   	  	default:
   	  		if (isValidLevel(level))
  	  			enabledLevels.clear(level);
     }           
   }

   /* return a string representation of the enabled levels */
   @Override
   public String toString() {
   	   // Holds the text from the most recent updateDescription call.
   	   return description;
   }

   /*      Update the Debug description for levels checked.
    *      Synchronized to disallow concurrent updates.
    */
   private static synchronized void updateDescription() {     
    // Chooses one of three forms: the ALL text, the "nothing on" text, or the prefix followed by
    // one text per enabled level in a fixed order.
    String msgPrefix;
    msgPrefix = messages[29];
    if (enabledLevels.get(Krb5Debug.ALL))
       description = msgPrefix + messages[28];
    else {
    	if (!on()) {
    		description = msgPrefix + messages[26];
    	} else {
       		StringBuffer sb = new StringBuffer(msgPrefix);
       		if (enabledLevels.get(Krb5Debug.KDC))
       	 		sb.append(messages[27]);
       		if (enabledLevels.get(Krb5Debug.CONFIG))
       	 		sb.append(messages[25]);
       		if (enabledLevels.get(Krb5Debug.EXCEPTION))
       			sb.append(messages[24]);
       		if (enabledLevels.get(Krb5Debug.CCACHE))
       			sb.append(messages[37]);
       		if (enabledLevels.get(Krb5Debug.AS))
       			sb.append(messages[36]);
       		if (enabledLevels.get(Krb5Debug.TGS))
       			sb.append(messages[35]);
       		if (enabledLevels.get(Krb5Debug.CRYPTO))
       			sb.append(messages[34]);
       		if (enabledLevels.get(Krb5Debug.KTAB))
       			sb.append(messages[33]);
       		if (enabledLevels.get(Krb5Debug.RCACHE))
       			sb.append(messages[32]);
       		if (enabledLevels.get(Krb5Debug.UTIL))
       			sb.append(messages[31]);
       		if (enabledLevels.get(Krb5Debug.TOOL))
       			sb.append(messages[30]);
       		int size = sb.length();
       		// A trailing space left by the last appended text is replaced by ']'.
       		if (sb.charAt(size -1) == ' ')
       			sb.setCharAt(size -1, ']');
       		else
           		sb.append("");
       		description = sb.toString();
		}
    }
  }

  /**
   * A null exception is ignored. EXCEPTION level prints whatever the enabled bits say; any other
   * level needs on(level). Only e.toString() is printed.
   */
  public void out(int level, Exception e){

                    	  if (e == null)
		return;
      
      		try {

		if ( level != EXCEPTION ) {
		   	
		   if (!on(level))
		      return;
		}

		String msgPrefix;

		if (tag != null)
		   msgPrefix = levelPrefixes[level] + tag;
		else
		   msgPrefix = levelPrefixes[level];
		 
		System.out.println(msgPrefix + e.toString());

		System.out.flush();

      		} catch (Exception e1) {
		// A failure while printing prints messages[23] with the new exception, then disables all
		// levels.
		System.out.println(messages[23] + e1.toString());
		enabledLevels = new BitSet(bitSetSize);
				updateDescription();
			}

            return;
   }

   /**
    * Filters like out(int, Exception), but prints the prefix line to System.out and the stack
    * trace to System.err through printStackTrace, so the two can interleave unpredictably.
    */
   public void exception(int level, Exception e){

   	  if (e == null)     
   	     return;
   	  
   	  try {   	  	
   	  	
   	  	if ( level != EXCEPTION ) {
   	  		   	  	
   	  	   if (!on(level))
   	  	      return;
   	  	}

   	  	String msgPrefix;

   	  	if (tag != null)
   	  	   msgPrefix = levelPrefixes[level] + tag;
   	  	else
   	  	   msgPrefix = levelPrefixes[level];

   	  	System.out.println(msgPrefix);

   	  	e.printStackTrace();
   	  	System.out.flush();

   	  } catch (Exception e1) {
   	  	// On failure, prints messages[0] and clears all levels.
   	  	System.out.println(Krb5Debug.messages[0] + e1.toString());
   	  	enabledLevels = new BitSet(bitSetSize);
   		updateDescription();
   	  }

   	return;
   }


   /* parse the debug configuration sets flags */
   private static void parseConfiguration() {

   	  // A null configuration returns before the KDC default below, leaving only OFF set, which
   	  // on() ignores.
   	  if(configuration == null) {
   	  	enabledLevels.set(OFF);
   	  	return;
   	  }

   	  // messages[6] holds the delimiter characters. Each token is compared without regard to case,
   	  // and unknown tokens are skipped silently.
   	  String tags = messages[6];
   	  StringTokenizer tokenizer =
   	  	new StringTokenizer(configuration, tags);

   	  while (tokenizer.hasMoreTokens()) {
   	  	String value = tokenizer.nextToken();
   	  	// This token discards earlier bits and stops parsing. The set is then empty, so the check
   	  	// at the end turns KDC on.
   	  	if(value.equalsIgnoreCase(messages[21])) {   	  	   
          enabledLevels = new BitSet(bitSetSize);  
          break;
   	  	} else if (value.equalsIgnoreCase(messages[19])) {
   	  	   // Stops parsing with ALL set; bits set by earlier tokens are kept.
   	  	   enabledLevels.set(ALL);
   	  	   break;
   	  	} else if (value.equalsIgnoreCase(messages[17])) {
   	  	   enabledLevels.set(KDC);
   	  	} else if (value.equalsIgnoreCase(messages[15])) {
   	  	   enabledLevels.set(CCACHE);
   	  	} else if (value.equalsIgnoreCase(messages[13])) {
   	  	   enabledLevels.set(AS);
   	  	} else if (value.equalsIgnoreCase(messages[11])) {
   	  	   enabledLevels.set(TGS);
   	  	} else if (value.equalsIgnoreCase(messages[9])) {
   	  	   enabledLevels.set(CRYPTO);
   	  	} else if (value.equalsIgnoreCase(messages[7]) ||
   	  		        value.equalsIgnoreCase(messages[4])) {
   	  	   // Two different tokens both enable CONFIG, as with EXCEPTION and TOOL below.
   	  	   enabledLevels.set(CONFIG);
   	  	} else if (value.equalsIgnoreCase(messages[20])) {
   	  	   enabledLevels.set(KTAB);
   	  	} else if (value.equalsIgnoreCase(messages[18]) ||
   	  		        value.equalsIgnoreCase(messages[16])) {
   	  	   enabledLevels.set(EXCEPTION);
   	  	} else if (value.equalsIgnoreCase(messages[14])) {
   	  	   enabledLevels.set(RCACHE);
   	  	} else if (value.equalsIgnoreCase(messages[12])){
            enabledLevels.set(UTIL);
   	  	} else if (value.equalsIgnoreCase(messages[10]) ||
   	  		        value.equalsIgnoreCase(messages[8])) {
   	  	    enabledLevels.set(TOOL);
   	  	} else if (value.equalsIgnoreCase(messages[5]) ||
   	  			    value.equalsIgnoreCase(messages[3]) ||
   	  			    value.equalsIgnoreCase("") ||
   	  			    value.equalsIgnoreCase(messages[22])) {
   	  		// Help tokens print helpText and end the whole JVM with status 0 while this class is
   	  		// still loading.
   	  		System.out.println(helpText);
   	  		System.out.flush();
   	  		System.exit(0);    
   	  	}    
   	  } 
   	 
   	  // If no token enabled anything, KDC becomes the default level.
   	  if (enabledLevels.isEmpty())
   	  	enabledLevels.set(KDC);
   	  
   	        
   }

   /* strings of a single char get their own key, longer ones are left unchanged */
   private static char[] decryptChars(String xorStr) {
   	  // toCharArray returns a new array, so the in-place XOR in decryptString leaves the input
   	  // string unchanged.
   	  char[] carray = xorStr.toCharArray();
   	  if (carray.length == 1)
   	     carray[0] ^= 1;
   	  return carray;
   }

   /* xor every char with a key chosen by its position */
   private static String decryptString(char[] carray) {
   	  char key1, key2, key3, key4, key5;
   	  int klen = 5;
   	  int clen = carray.length;
   	  
   	  key1 = '/';
   	  key2 = 'u';
   	  key3 = 'n';
   	  key4 = '&';
      key5 = 1;
   	  
   	  for (int i = 0; i < clen; i++) {
   	  		
   	  	// Keys cycle every five characters: index 7 gives 7 % 5 = 2 and uses key3, and index 4
   	  	// falls to the default branch and uses key5.
   	  	switch (i % klen) {
   	  		case 0:
   	  			carray[i] ^= key1; break;
   	  		case 1:
   	  			carray[i] ^= key2; break;
   	  		case 2:
   	  			carray[i] ^= key3; break;
   	  		case 3:
   	  			carray[i] ^= key4; break;
   	  		default:
   	  			carray[i] ^= key5; break;  	  				  	  		
   	  	}
   	  }
   	  // Interning makes equal decoded texts share one String instance.
   	  return (new String(carray)).intern();
   }

}
