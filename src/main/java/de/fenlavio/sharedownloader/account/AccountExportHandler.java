/*
 * Exports the account list to an XML file on external storage and imports such a file back into
 * the account controller. Export turns the controller's accounts into XML with createXML, passes
 * it through encrypt, and writes it under the current filename. Import reads a file, passes it
 * through decrypt, parses it with createAccounts, and merges the result with saveAccounts. The
 * password set through setPassword is shared by both directions, so it must be set before
 * exporting if the file should be encrypted, and before importing an encrypted file.
 */
package de.fenlavio.sharedownloader.account;

import android.os.Environment;
import android.widget.Toast;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountExportHandler {	
	// PBE salt, 8 bytes
	private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0}; 
	/**
	 * Marks encrypted output. decrypt only decrypts content that starts with this prefix, so plain
	 * XML files pass through unchanged.
	 */
	public static final String ENCRYPT_PREFIX = "shareDownloader";
	private MainApplication mainApplication;
	private String password;
	private String filename;

	public AccountExportHandler(MainApplication mainApplication) {
		this.mainApplication = mainApplication;
		// Passing null makes setFilename generate a timestamped default name.
		setFilename(null);
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setFilename(String filename) {
		if(filename == null || filename.length() == 0) {
			filename = generateFilename();
		}
		// Ensures the .xml extension. For example, "backup" becomes "backup.xml", while "a.xml" is
		// kept as it is.
		this.filename = !filename.endsWith(".xml") ? filename + ".xml" : filename;
	}
	
	public String getFilename() {
		return filename;
	}
	
	/**
	 * Returns true only once the file has been written, and shows a toast for both success and
	 * failure.
	 */
	public boolean startExport() {
		boolean exportSuccessful = false;
		AccountController accountController = mainApplication.getAccountController();
		String xml = createXML(accountController.getAccounts());
		xml = encrypt(xml);
		// A null here means either XML creation failed or encryption threw an exception, since
		// encrypt passes null content through and returns null on errors.
		if(xml == null) {
			Toast.makeText(mainApplication, R.string.accounts_cannot_be_exported, Toast.LENGTH_SHORT).show();
		} else {
			// The target is <external storage>/shareDownloader/export/<filename>. mkdirs creates
			// missing folders, and PrintStream replaces an existing file with the same name.
			File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "shareDownloader" + File.separator + "export");
			File file = new File(dir, getFilename());
			PrintStream p = null;
			try {
				dir.mkdirs();
				p = new PrintStream(file);
				p.print(xml);
				exportSuccessful = true;
				Toast.makeText(mainApplication, String.format(mainApplication.getString(R.string.file_exported_to), file.getPath()), Toast.LENGTH_LONG).show();
			}
			catch (Exception e) {
				e.printStackTrace();
				exportSuccessful = false;
			} finally {
				if (p != null)
					p.close();
			}
			if(!exportSuccessful)
				Toast.makeText(mainApplication, R.string.accounts_cannot_be_exported, Toast.LENGTH_SHORT).show();
		}
		
		return exportSuccessful;
	}
	
	/**
	 * A null from decrypt or a parse error makes createAccounts return null, which leads to a
	 * toast and a false result.
	 */
	public boolean startImport(File file) {
		boolean importSuccessful = false;
		
		String content = Utils.readFile(file);
		content = decrypt(content);
		ArrayList<Account> accountList = createAccounts(content);
		if(accountList == null)
			Toast.makeText(mainApplication, R.string.accounts_cannot_be_imported, Toast.LENGTH_SHORT).show();
		else {
			saveAccounts(accountList);
			importSuccessful = true;
		}
		
		return importSuccessful;
	}
	
	private String generateFilename() {
		return "export_" + System.currentTimeMillis() + ".xml";
	}
	
	/**
	 * Without a password the XML is returned unchanged. With one, the result is the prefix
	 * followed by the Base64 of the DES ciphertext, and null on any exception.
	 */
	private String encrypt(String content) {
		if(password == null || content == null)
			return content;
		
		try {
			// The salt and the iteration count of 20 must match the values in decrypt, or the
			// derived key will differ.
			PBEParameterSpec ps = new PBEParameterSpec(SALT, 20);
			SecretKeyFactory kf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey k = kf.generateSecret(new PBEKeySpec(password.toCharArray()));

			Cipher encryptCipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
			encryptCipher.init(Cipher.ENCRYPT_MODE, k, ps);
			byte[] b = encryptCipher.doFinal(content.getBytes("UTF-8"));
			content = Utils.encodeBase64(b);
			
			// encrypted content is marked with a prefix
			content = ENCRYPT_PREFIX + content;
		} catch (Exception e) {
			e.printStackTrace();
			content = null;
		}
		return content;
	}

	private String decrypt(String content) {
		String ret = content;
		// A missing password makes toCharArray throw inside the try, so the catch returns null.
		if (content != null && content.startsWith(ENCRYPT_PREFIX)) {
			content = content.substring(ENCRYPT_PREFIX.length());
			try {
				PBEParameterSpec ps = new PBEParameterSpec(SALT, 20);
				SecretKeyFactory kf = SecretKeyFactory
						.getInstance("PBEWithMD5AndDES");
				SecretKey k = kf.generateSecret(new PBEKeySpec(password
						.toCharArray()));

				Cipher decryptCipher = Cipher
						.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
				decryptCipher.init(Cipher.DECRYPT_MODE, k, ps);

				byte[] dec = Utils.decodeBase64(content);
				byte[] b = decryptCipher.doFinal(dec);

				ret = new String(b, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				ret = null;
			}
		}

		return ret;
	}
	
	/**
	 * Creates the complete xml file from a list of accounts
	 * 
	 * @param accountList
	 *            list of accounts to export
	 * @return null if an error occurs, xml file content otherwise
	 */
	private String createXML(ArrayList<Account> accountList) {
		String xml = null;

		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return xml;
		}
		Element elementAccounts = doc.createElement("accounts");

		// Each account becomes one element with three attributes: <accounts><account hoster=".."
		// name=".." password=".."/></accounts>.
		for (Account account : accountList) {
			Element elementAccount = doc.createElement("account");
			elementAccount.setAttribute("hoster", account.getHoster());
			elementAccount.setAttribute("name", account.getUserId());
			elementAccount.setAttribute("password", account.getUserPw());
			elementAccounts.appendChild(elementAccount);
		}
		doc.appendChild(elementAccounts);

		try {
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			// A StringWriter keeps the serialized document in memory so that it can be encrypted
			// before anything is written to disk.
			transformer.transform(new DOMSource(doc), result);
			xml = writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return xml;
	}
	
	/**
	 * Returns null for null content or any parse exception. Account elements that lack an
	 * attribute or have an empty one are skipped rather than failing the import.
	 */
	private ArrayList<Account> createAccounts(String content) {
		ArrayList<Account> accounts = null;
		if(content == null)
			return accounts;
		
		try {
			accounts = new ArrayList<Account>();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(content.getBytes("UTF-8")));
			NodeList nodeList = doc.getElementsByTagName("account");
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					if (node.getNodeName().equals("account")) {
						NamedNodeMap attributes = node.getAttributes();
						if (attributes != null) {
							Node nodeHoster = attributes.getNamedItem("hoster");
							Node nodeUser = attributes.getNamedItem("name");
							Node nodePassword = attributes.getNamedItem("password");
							if (nodeHoster == null || nodeUser == null || nodePassword == null)
								continue;
							String hoster = nodeHoster.getTextContent();
							String user = nodeUser.getTextContent();
							String userPassword = nodePassword.getTextContent();

							// An Account is only built when all three values are non-empty.
							if (Utils.isStringEmpty(hoster) || Utils.isStringEmpty(user) || Utils.isStringEmpty(userPassword))
								continue;

							Account account = new Account(user, userPassword);
							account.setHoster(hoster);
							accounts.add(account);
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			accounts = null;
		}
		
		return accounts;
	}

	/**
	 * Adds only accounts whose hoster and userId pair is not yet present. Existing accounts are
	 * never overwritten, even if their password differs.
	 */
	private void saveAccounts(ArrayList<Account> accounts) {
		AccountController accountController = mainApplication.getAccountController();
		ArrayList<Account> existingAccounts = accountController.getAccounts();
		for(Account account :  accounts) {
			boolean exists = false;
			for (Account existing : existingAccounts) {
				exists |= existing.getHoster().equals(account.getHoster()) && existing.getUserId().equals(account.getUserId());
			}
			if (!exists) {
				accountController.addAccount(account);
				// Adding to the local list means a repeated entry later in the same import also
				// counts as a duplicate.
				existingAccounts.add(account);
			}
		}
	}
}
