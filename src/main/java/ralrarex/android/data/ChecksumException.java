package ralrarex.android.data;

/** A stored payload whose checksum does not match **/
public class ChecksumException extends Exception
{
	public ChecksumException()
	{
		super();
	}
}
