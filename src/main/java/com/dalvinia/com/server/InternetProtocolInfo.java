package com.dalvinia.com.server;

import com.dalvinia.com.BinaryBuffer;
import com.dalvinia.com.CharacterBuffer;

/**
 * IInternetProtocolInfo: URL parsing and information of a pluggable protocol.
 */
public interface InternetProtocolInfo extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{79eac9ec-baf9-11ce-8c82-00aa004ba90b}", 7, 7, 3, 7); //$NON-NLS-1$

	int PARSE_CANONICALIZE = 1;
	int PARSE_FRIENDLY = 2;
	int PARSE_SECURITY_URL = 3;
	int PARSE_ROOTDOCUMENT = 4;
	int PARSE_DOCUMENT = 5;
	int PARSE_ANCHOR = 6;
	int PARSE_ENCODE = 7;
	int PARSE_DECODE = 8;
	int PARSE_PATH_FROM_URL = 9;
	int PARSE_URL_FROM_PATH = 10;
	int PARSE_MIME = 11;
	int PARSE_SERVER = 12;
	int PARSE_SCHEMA = 13;
	int PARSE_SITE = 14;
	int PARSE_DOMAIN = 15;
	int PARSE_LOCATION = 16;
	int PARSE_SECURITY_DOMAIN = 17;
	int PARSE_ESCAPE = 18;
	int PARSE_UNESCAPE = 19;

	int ICU_NO_ENCODE = 0x20000000;
	int ICU_DECODE = 0x10000000;
	int ICU_NO_META = 0x08000000;
	int ICU_ENCODE_SPACES_ONLY = 0x04000000;
	int ICU_BROWSER_MODE = 0x02000000;
	int ICU_ENCODE_PERCENT = 0x00001000;

	int QUERY_EXPIRATION_DATE = 1;
	int QUERY_TIME_OF_LAST_CHANGE = 2;
	int QUERY_CONTENT_ENCODING = 3;
	int QUERY_CONTENT_TYPE = 4;
	int QUERY_REFRESH = 5;
	int QUERY_RECOMBINE = 6;
	int QUERY_CAN_NAVIGATE = 7;
	int QUERY_USES_NETWORK = 8;
	int QUERY_IS_CACHED = 9;
	int QUERY_IS_INSTALLEDENTRY = 10;
	int QUERY_IS_CACHED_OR_MAPPED = 11;
	int QUERY_USES_CACHE = 12;
	int QUERY_IS_SECURE = 13;
	int QUERY_IS_SAFE = 14;
	int QUERY_USES_HISTORYFOLDER = 15;

	/**
	 * @throws java.nio.BufferOverflowException when the result does not fit
	 */
	int ParseUrl(String pwzUrl, int ParseAction, CharacterBuffer pwzResult);

	int CombineUrl(String pwzBaseUrl, String pwzRelativeUrl, int dwCombineFlags, CharacterBuffer pwzResult);

	/**
	 * @return S_OK when the URLs are equal, S_FALSE when not
	 */
	int CompareUrl(String pwzUrl1, String pwzUrl2, boolean fCompare);

	int QueryInfo(String pwzUrl, int QueryOption, BinaryBuffer pBuffer);
}
