/*
 * Common-information pipe with one query, getEcrVer(), which requests command 1 and parses the
 * answer as PrAnswGetEcrVer_T.
 */
package vert.vcom;

import vert.vcom.proto.EcrCommon;

public class VcomPipeCommon extends VcomPipe {
	/* TREE for PB_COMMON command !! */
	public enum CMD_COM {
		UNDEF(-1),
		GET_ECR_VER(1)
		;
		private final int value;
		private CMD_COM(int v) {
			this.value = v;
		}
		private int get() {
			return this.value;
		}
	}

	public VcomPipeCommon() {
		super(PIPE_TYPE.PB_COMMON);
	}
	
	public EcrCommon.PrAnswGetEcrVer_T getEcrVer() throws VcomException {
		// Up to 10 requests, each waiting 10000 ms at first and extended by 2000 ms while blocks
		// keep arriving.
		return super.queryProtobufData(
				EcrCommon.PrAnswGetEcrVer_T.class,
				CMD_COM.GET_ECR_VER.get(),
				10,
				10000,
				2000);
	}
}
