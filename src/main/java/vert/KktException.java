package vert;

/**
 * Ошибка, о которой сообщила сама ККТ: код и текст из блока Err ответа.
 */
public class KktException extends Exception {

	private final int kktError;
	private final String kktErrorDesc;

	public KktException(int kktError, String kktErrorDesc) {
		super("(" + kktError + ") " + kktErrorDesc);
		this.kktError = kktError;
		this.kktErrorDesc = kktErrorDesc;
	}

	public int getKktError() {
		return kktError;
	}

	public String getKktErrorDesc() {
		return kktErrorDesc;
	}
}
