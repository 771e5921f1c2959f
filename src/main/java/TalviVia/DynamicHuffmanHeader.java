package TalviVia;

/**
 * Reads a dynamic Huffman block header as a resumable state machine. When input runs out, the
 * current state is kept so the next call can continue.
 */
public class DynamicHuffmanHeader {
		/**
		 * Static, so every instance shares this table; the constructor rebuilds it each time.
		 */
		private static int[] codeLengthOrder = new int[19];
		private int literalCount;
		private int distanceCount;
		private byte[] literalLengths;
		private byte[] distanceLengths;
		private byte[] codeLengths;
		private byte[] codeLengthCodeLengths;
		private HuffmanDecoder codeLengthDecoder;
		int codeIndex;
		int symbol;
		byte lastLength = 0;
		
		int state;
		int substate;
		int codeLengthCount;
		
// Order in which the code length code lengths are stored
public int[] buildCodeOrder() {
  // Order in which the 19 code-length code lengths are read; entry i says which symbol the i-th
  // length belongs to.
  int[] order = new int[19];
    order[0] = 16;
    order[1] = 17;
    order[2] = 18;
    order[3] = 0;
    order[4] = 8;
    order[5] = 7;
    order[6] = 9;
    order[7] = 6;
    order[8] = 10;
    order[9] = 5;
    order[10] = 11;
    order[11] = 4;
    order[12] = 12;
    order[13] = 3;
    order[14] = 13;
    order[15] = 2;
    order[16] = 14;
    order[17] = 1;
    order[18] = 15;
   return order;
}

		public DynamicHuffmanHeader() {
			codeLengthOrder = buildCodeOrder();
			state = 0;
		}
		
		/**
		 * substate 6 means a new symbol is needed and 7 means one is held. After a failed repeat
		 * read, substate stays at 7, so the retry reuses the same symbol.
		 */
		boolean decodeCodeLengths(BitInput input, byte[] codeLengths, HuffmanDecoder codeLengthDecoder)
				throws ArrayIndexOutOfBoundsException {
			int repeat;
			
			while(codeIndex < codeLengths.length) {
				//See if we decode from the input yet
				if(substate == 6) {
					symbol = codeLengthDecoder.decodeSymbol(input);
					
					if(symbol == -1) //Problem with input
						return false;
					
					//Determine how many times to repeat this byte
					substate = 7;
				}

				switch(symbol) {
					case 16: //Repeat last byte
						byte lengthByte = codeLengths[codeIndex - 1];
						// Repeats the previous length 3 to 6 times. A -1 read failure gives 3 + -1
						// = 2, which the next check catches.
						repeat = 3 + input.readBitsDirect(2);
						if(repeat == 2) {
							return false;
						}
						substate = 6;
						//repeat
						for(int i = 0; i < repeat; i++) {
							codeLengths[codeIndex++] = lengthByte;
						}
					break;
						
					case 17: //repeat as much as next 3 bits say
						// Writes 3 to 10 zeros; a -1 read gives 2.
						repeat = 3 + input.readBitsDirect(3);
						if(repeat == 2) {
							return false;
						}
						substate = 6;
						//repeat 0's
						for(int i = 0; i < repeat; i++) {
							codeLengths[codeIndex++] = 0;
						}
					break;
						
					case 18: //Repeat 0's as much as next 7 bits say
						// Writes 11 to 138 zeros; a -1 read gives 11 + -1 = 10.
						repeat = 11 + input.readBitsDirect(7);
						if(repeat == 10) {
							return false;
						}
						substate = 6;
						for(int i = 0; i < repeat; i++) {
							codeLengths[codeIndex++] = 0;
						}
					break;
						
					default: //No repeats
						// Symbols 0 to 15 are written as a length directly.
						codeLengths[codeIndex++] = (byte) symbol;
						substate = 6;
					
						
				}
			}
			
			return true;
		}

		public boolean readHeader(BitInput input)
				throws ProcessingException{
			try {

				// Cases fall through on purpose. Each step records the next state first, so a call
				// that returns false resumes where it stopped.
				switch(state) {
					case 0: //# of literal codes
						int literalCode = input.readBits(5);
			          if(literalCode == -1) //Problem with input
					          return false;
						// 5 bits give 257 to 288 literal/length codes.
						this.literalCount = 257 + literalCode;
						state = 1;
					case 1: //# of distance codes
						int distanceCode = input.readBits(5);
						if(distanceCode == -1) //Problem with input
			          		return false;
		          		// 5 bits give 1 to 32 distance codes.
		          		distanceCount = distanceCode + 1;
		          		// Literal and distance lengths are decoded into one array, literals first.
		          		state = 2; //get # of CL codes
		          		
		          		//Ready for  future operations
		          		codeLengths = new byte[literalCount + distanceCount];
					case 2: //# of CL codes
						int length = input.readBits(4);
			          	if(length == -1) { //Problem with input
			          		return false;
			          	}
			          	// 4 bits give 4 to 19 code-length codes; any not read stay 0.
			          	codeLengthCount = 4 + length;
			          	codeLengthCodeLengths = new byte[19];
			          	codeIndex = 0;
			          	state = 3;
					case 3: //CL codes
						while(codeIndex < codeLengthCount) {
				          	length = input.readBitsDirect(3);
				          	if(length == -1) //Problem with input
				          		return false;
				          	codeLengthCodeLengths[codeLengthOrder[codeIndex]] = (byte) length;
				          	codeIndex++;
			          	}
			          	//We have all the code length codes.
			          	codeLengthDecoder = new HuffmanDecoder(codeLengthCodeLengths);
			          	codeIndex = 0;
			          	state = 4;
			          	substate = 6;
		          	case 4: //CL
		          		if(decodeCodeLengths(input, codeLengths, codeLengthDecoder)) {
			              	//Build distance and literal lengths.
			              	literalLengths = new byte[literalCount];
			              	distanceLengths = new byte[distanceCount];

			              	//copy to and from
			              	System.arraycopy(codeLengths, 0, literalLengths, 0, literalLengths.length);
			              	// Distance lengths start right after the last literal length, at index
			              	// literalCount.
			              	System.arraycopy(codeLengths, literalLengths.length, distanceLengths, 0, distanceLengths.length);
			              	break;
		          		}
		          		else {
		          			return false;
		          		}
					default:
						//Nothing left to read.
						return true;
				}
			}
			catch (Exception e) {
				// Overruns, such as a repeat running past the array end, surface here as error
				// 101.
				if (e instanceof ProcessingException)
					throw (ProcessingException) e;
				else
					throw new ProcessingException(101, "Error in file header");
			} 
			return true;
		}
		
		public HuffmanDecoder getLiteralDecoder() throws ProcessingException {
			return new HuffmanDecoder(literalLengths);
		}
		
		public HuffmanDecoder getDistanceDecoder() throws ProcessingException {
			return new HuffmanDecoder(distanceLengths);
		}
	}
