/*
 * Sets up a cipher suite with one cipher and one MAC key-size spec, 128-bit keys, a 64-bit MAC key
 * and IV, and one iteration each; it builds block encryptors and decryptors from a caller's key
 * and IV, and fills keys with random bytes.
 */
package TalviVia;

public class AesCipherSuite extends CipherSuite {
	public AesCipherSuite() {
		cipherSpecs = new KeySizeSpec[] { new KeySizeSpec(40, 128, 8) };
		macSpecs = new KeySizeSpec[] { new KeySizeSpec(64, 64, 0) };
		ivBits = 64;
		macKeyBits = 64;
		keyBits = 128;
		cipherIterations = 1;
		macIterations = 1;
	}
	@Override
	public CipherEngine createEncryptor( byte[] key, byte[] iv )
	throws CryptoException
{
	// Both iteration counts come from the constructor, 1 each.
	return new BlockEncryptor( key, iv, cipherIterations, macIterations );
}

	@Override
	public CipherEngine createDecryptor( byte[] key, byte[] iv )
	throws CryptoException 
	{
		return new BlockDecryptor( key, iv, cipherIterations, macIterations );
	}
	
	@Override
	public void generateKey() throws CryptoException {
		// Bits become bytes by dividing by 8, so 128 bits gives 16 random bytes.
		setKey( RandomBytes.generate( keyBits / 8 ) );
	}
	
	@Override
	public void generateMacKey() throws CryptoException {
		// 64 bits gives 8 random bytes.
		setMacKey( RandomBytes.generate( macKeyBits / 8 ) );
	}
	@Override
	public void setKey( byte[] key ) throws CryptoException 
	{
		super.setKey( key);		
	}
}
