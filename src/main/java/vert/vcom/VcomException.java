/*
 * Exception that carries a VCOM_ERROR code. The enum maps signed protocol integers to constants
 * and back, and gives each code a Russian description through toString.
 */
package vert.vcom;

public class VcomException extends Exception
{
	private static final long serialVersionUID = 1L;
	private VCOM_ERROR exceptionType;

	public VcomException(VCOM_ERROR type)
	{
		exceptionType = type;
	}
	public VCOM_ERROR getExceptionType() {
		return exceptionType;
	}

	@Override
	public String toString(){
		// Adds the code's description text, not its constant name, because VCOM_ERROR overrides
		// toString.
		return super.toString()+" "+exceptionType;
	}


	public enum VCOM_ERROR {
		UNDEF							(Integer.MIN_VALUE),
		VCOM_OK							(0),
		VCOM_NO_REGISTER				(1),
		VCOM_NO_READY					(2),
		VCOM_NO_RESOURCE				(3),
		VCOM_APLICATION_RUN				(4),
		VCOM_TERMINATE					(5),
		VCOM_REPEAT						(6),
		TIMEOUT							(-1),
		NO_RESP							(-2),
		PARSE_PROTO						(-3),
		;
		private int value;
		private VCOM_ERROR(int value){
			this.value = value;
		}

		public int get() {
			return value;
		}

		/**
		 * Any value without a case returns UNDEF; from(7) and from(Integer.MIN_VALUE) both give
		 * UNDEF.
		 */
		public static VCOM_ERROR from(int i) {
			switch(i) {
			case 0: return VCOM_OK;
			case 1: return VCOM_NO_REGISTER;
			case 2: return VCOM_NO_READY;
			case 3: return VCOM_NO_RESOURCE;
			case 4: return VCOM_APLICATION_RUN;
			case 5: return VCOM_TERMINATE;
			case 6: return VCOM_REPEAT;
			case -1: return TIMEOUT;
			case -2: return NO_RESP;
			case -3: return PARSE_PROTO;
			}
			return UNDEF;
		}
		
		@Override
		public String toString(){
			// Resolves through from(value), so UNDEF, whose value has no case, falls to the
			// unknown-error text. Since this override replaces the constant name, code needing the
			// name must call name().
			switch(from(value)){
			case VCOM_OK: return "Успешное выполнение";
			case VCOM_NO_REGISTER: return "Логический канал не зарегистрирован";
			case VCOM_NO_READY: return "Логический канал не готов принимать";
			case VCOM_NO_RESOURCE: return "В кассе нет ресурсов в текущий момент на выполнение команды";
			case VCOM_APLICATION_RUN: return "Приложение конечной точки выполняет работу";
			case VCOM_TERMINATE: return "Ответная сторона аварийно прекратила приём команды";
			case VCOM_REPEAT: return "Целостность переданного пакета нарушена, требуется повторить пакет";
			case TIMEOUT: return "Нет ответа от ККТ";
			case NO_RESP: return "Закончились попытки доставить запрос";
			case PARSE_PROTO: return "Ошибка парсера(сериализатора)";
			default: break;
			}
			return "Неизвестная ошибка";
		}

	}
}
