package ch.dunes.util;

import java.security.InvalidKeyException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class Gargamel {

	private static int magicNumber = 10;
	private static int rdx = 36;
	private static Random rnd = new Random(Integer.parseInt("vsm", rdx));
	private static long timeFactor = 1 * 24 * 3600 * 1000;

	private static int PRODUCT_CODE = 3;

	//Encoded lengths; the first digit of each field holds the length of the value
	//so one digit of each field is lost for the value itself
	private static int PRODUCT_ENCODE_LENGTH = 5;

	private static int DATE_ENCODE_LENGTH = 5;

	private static int INT_ENCODE_LENGTH = 4;
	private static int INT_MAX_VALUE = 46655;
	private static int VERSION_ENCODE_LENGTH = 2;
	private static int VALIDATOR_ENCODE_LENGTH = 5;
	private static int CHKSUM_ENCODE_LENGTH = 4;

	private static int NB_OBJECTS = 6;

	//Key layout:
	//Product code, expiration date, number of VMs, version, validator, checksum

	//Positions of values in Key ( unit is character )
	private static int PRODUCT_POSITION = 0;
	private static int DATE_POSITION = PRODUCT_POSITION + PRODUCT_ENCODE_LENGTH;
	private static int VMS_POSITION = DATE_POSITION + DATE_ENCODE_LENGTH;
	private static int VERSION_POSITION = VMS_POSITION + INT_ENCODE_LENGTH;
	private static int VALIDATOR_POSITION = VERSION_POSITION + VERSION_ENCODE_LENGTH;
	private static int CHKSUM_POSITION = VALIDATOR_POSITION + VALIDATOR_ENCODE_LENGTH;

	public static Object[] ungargamel(String key, String salt) throws InvalidKeyException {
		Object[] res = new Object[NB_OBJECTS-2];

		StringBuffer keyData = new StringBuffer("");
		//Remove the separators
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			if(c !='-') {
				keyData.append(c);
			}
		}

		try {
			//Extract the product code
			long productCode = stringDigitToLong(keyData.substring(PRODUCT_POSITION,PRODUCT_POSITION+PRODUCT_ENCODE_LENGTH));
			if(productCode !=PRODUCT_CODE) {
				throw new InvalidKeyException("Invalid product!");
			}

			//Extract the license date
			long expirationDate = stringDigitToLong(keyData.substring(DATE_POSITION,DATE_POSITION+DATE_ENCODE_LENGTH));
			int timeZone = TimeZone.getDefault().getRawOffset();
			long dateTimeMilliSec = (long) (expirationDate * timeFactor +.5) - timeZone;

			Date expirationSunDate = new java.util.Date(dateTimeMilliSec);
			res[0] = expirationSunDate;

			long numberOfVms = stringDigitToLong(keyData.substring(VMS_POSITION,VMS_POSITION+INT_ENCODE_LENGTH));
			res[1]=new Long(numberOfVms);
			long version = stringDigitToLong(keyData.substring(VERSION_POSITION,VERSION_POSITION+VERSION_ENCODE_LENGTH));
			res[2] = new Long(version);

			//validate level 1
			if(salt !=null) {
				if(!validateValidator(stringDigitToLong(keyData.substring(VALIDATOR_POSITION,VALIDATOR_POSITION+VALIDATOR_ENCODE_LENGTH)), salt,3)) {
					throw new InvalidKeyException("Bad key !");
				}
			}

			//validate sum
			if(!validateValidator(stringDigitToLong(keyData.substring(CHKSUM_POSITION,CHKSUM_POSITION+CHKSUM_ENCODE_LENGTH)), keyData.substring(0,CHKSUM_POSITION),CHKSUM_ENCODE_LENGTH)) {
				throw new InvalidKeyException("Bad Checksum !"); 
			}
		}catch(StringIndexOutOfBoundsException ex) {
			throw new InvalidKeyException("Bad Licence String !"); 
		}

		return res;
	}

	public static String gargamel(Object[] licenceData, String salt) {

		StringBuffer mainBuffer = new StringBuffer("");
		Date date = (Date)licenceData[0];
		int numberOfVms = ((Number)licenceData[1]).intValue();
		int version = ((Number)licenceData[2]).intValue();

		if(date.getTime() < System.currentTimeMillis()) {
			throw new IllegalArgumentException("Date in the past");
		}

		if(numberOfVms < 0 && numberOfVms > INT_MAX_VALUE) {
			throw new IllegalArgumentException("Index value 1 must be (0-"+(rdx*rdx*rdx)+")");
		}

		if(version > rdx*rdx) {
			throw new IllegalArgumentException("Index value 2 must be (0-"+(rdx*rdx)+")");
		}

		//Cleanup
		rnd = new Random(System.currentTimeMillis());
		//****
		int utcOffset = TimeZone.getDefault().getOffset(date.getTime());

		long dateStamp = (int) Math.floor((date.getTime() - utcOffset) / timeFactor)+1;

		String prefix = toAlphaString(PRODUCT_CODE,PRODUCT_ENCODE_LENGTH) +
		toAlphaString(dateStamp,DATE_ENCODE_LENGTH) +
		toAlphaString(numberOfVms,INT_ENCODE_LENGTH) +
		toAlphaString(version,VERSION_ENCODE_LENGTH);

		String validator = getValidatorValue(salt,VALIDATOR_ENCODE_LENGTH);
		prefix += validator;

		String checkSum = getValidatorValue(prefix,CHKSUM_ENCODE_LENGTH);
		prefix += checkSum;

		for (int i = 0; i < prefix.length(); i++) {
			mainBuffer.append(prefix.charAt(i));
			if(i%5 == 4 && i < prefix.length()-1) {
				mainBuffer.append("-");
			}
		}
		return mainBuffer.toString().toUpperCase();
	}

	/** Test Code
	 */
	public static void main(String[] args) {

		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		try {
			Date date2008 = df.parse("24/12/2013");

			System.out.println("Date : "+date2008);

			Object[] content = new Object[NB_OBJECTS];
			//index 0 => date d'expiration de la license
			content[0] = date2008;
			content[1] = new Integer(101);
			content[2] = new Integer(1);

			String key = Gargamel.gargamel(content , "vsm");

			System.out.println("KEY : '"+key+"'");

			Object[] decode = ungargamel(key, "vsm");
			for (int i = 0; i < decode.length; i++) {
				Object object = decode[i];
				System.out.println(i+" : "+object);
			}

		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Convert a long to a string designation in the given radix, the resulting
	 * length of the string will be the given display digit length (max 9 digits)
	 */
	private static String toAlphaString(long value,int displayDigits) {
		String stringValue = Long.toString(value, rdx);

		if(displayDigits>9)throw new IllegalArgumentException("Too many digits");

		int delta = stringValue.length()+magicNumber;
		//Test si on doit pad la valeur ou pas
		if(stringValue.length()>displayDigits-1)throw new IllegalArgumentException("Value too high");
		while(stringValue.length()<displayDigits-1) {
			stringValue +=getChar();
		}
		stringValue = Long.toString(delta,rdx)+stringValue;
		return stringValue.toUpperCase();
	}

	/**
	 * Create a string code based on digit sum % max int of a given string
	 */
	private static String getValidatorValue(String garg,int displayDigits) {

		int cumul = 0;

		if(displayDigits>9)throw new IllegalArgumentException("Too many digits");

		for (int i = 0; i < garg.length(); i++) {
			if(i < garg.length()){
				cumul = cumul + Character.digit(garg.charAt(i),rdx);
			}
		}

		String maxCapacity = Long.toString(displayDigits -1 + magicNumber,rdx);
		for (int i = 0; i < displayDigits -1; i++) {
			maxCapacity +="Z";
		}
		return toAlphaString(cumul%stringDigitToLong(maxCapacity),displayDigits);

	}

	/**
	 * Check that the code matches the validator value of the given string
	 */
	private static boolean validateValidator(long code,String garg,int digits) {

		if(digits>9)throw new IllegalArgumentException("Too many digits");

		return code==stringDigitToLong(getValidatorValue(garg,digits));
	}

	/**
	 * Convert the string using the number digit as a string heading
	 * and using the rest of digit
	 */
	private static long stringDigitToLong(String encodedForm) {
		long result = Long.parseLong(encodedForm.substring(1,1+(Character.digit(encodedForm.charAt(0), rdx)-magicNumber)),rdx);
		return result;
	}

	private static char getChar() {
		return Character.forDigit(rnd.nextInt(rdx),rdx);
	}
}
