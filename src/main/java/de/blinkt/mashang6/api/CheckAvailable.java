/*
 * Checks user name, password and email input. Each check returns 0 when valid, 1 when the UTF-8
 * byte length is outside the allowed range, and 2 when the content breaks the character rules.
 */
package de.blinkt.mashang6.api;

import java.io.UnsupportedEncodingException;

public class CheckAvailable {
	/**
	 * 输入：1--15个字符（一个汉字算三个字符 ），可包含大小写字母、数字、下划线、空白及汉字
	 */
	public int CheckUserName(String userName){
		//检验用户名格式
		if(!checkLength(userName,1,15)){
			// Length is checked first, so a name that is too long gets 1 even if it also has bad
			// characters.
			return 1;
		}
		int res = 0;
		for(int i = 0;i < userName.length(); i++){
			char tmp = userName.charAt(i);
			/*Character.isLetterOrDigit* 字母或数字*/
			if(Character.isLetterOrDigit(tmp)||tmp == '_'||isChinese(tmp)||Character.isWhitespace(tmp)){
				continue;
			}else{
				res = 2;
				break;
			}
		}
		return res;
	}
	/***
	 * 校验密码 Check Password
	 * 输入：6--15个字符（一个汉字算三个字符），不允许包含汉字
	 * @param passwd
	 * @return
	 */
	public int CheckPassword(String passwd){
		//检验密码格式
		if(!checkLength(passwd, 6, 15)){
			return 1;
		}
		int res = 0;
		for(int i = 0;i < passwd.length();i++){
			char tmp = passwd.charAt(i);
			// Only characters in the range tested by isChinese are refused; any other symbol
			// passes.
			if(isChinese(tmp)){
				res = 2;
				break;
			}
		}
		return res;
	}
	/***
	 * 校验Email Check Email
	 * @param email
	 * @return
	 */
	public int CheckEmail(String email){
		//检验Email格式
		if(!checkLength(email, 6, 255)){
			return 1;
		}
		int res = 0;
		if(!isEmail(email)){
			return 2;
		}
		return res;
	}
	/*UTF-8一个汉字占3个字符或(byte)*/
	private boolean checkLength(String str, int minLen, int maxLen){
		try {
			int len = str.getBytes("UTF-8").length;
			if (len < minLen || len > maxLen) {
				return false;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return true;
	}

	/*校验汉族字符*/
	private boolean isChinese(char c){
		return c >= 0x4E00 && c <= 0x9FA5;
	}
	private boolean isEmail(String eml) {
		String pattern = "^[a-z0-9A-Z]([-|\\._]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		return eml.matches(pattern);
	}
}
