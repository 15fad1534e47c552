/*
 * Renders a memory/IO register dump as HTML fragments for Velocity templates. The fragments are a
 * per-bit grid of a register's fields, tables of decoded registers or raw ranges laid out four
 * bytes per line on address boundaries, and badges and descriptions for check results.
 * renderSysViewTableRows hands off to renderPlainTableRows when there is no decode descriptor.
 * Every decoded register cell embeds the badge from createErrorNotifier. createErrorNotifier and
 * createErrorDescriptions both build a key with createKey and look it up in the cached
 * "allOpenedSystemsResultMaps" map, which is keyed by system file. All values are read through
 * MemoryIO getters.
 */
package com.rentalor.arbor.utils;

import com.rentalor.arbor.domain.ArborCheckResult;
import com.rentalor.arbor.domain.ArborField;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.ArborValue;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.domain.DynamicArborField;
import com.rentalor.arbor.domain.MemoryIO;
import com.rentalor.arbor.domain.MemoryIORange;
import com.rentalor.arbor.domain.RegisterRepeat;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;
import com.rentalor.arbor.services.utils.WebFactory;
import com.rentalor.arbor.services.utils.impl.WebCacheProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;

/**
 * Each public method returns an HTML string. The Velocity context goes to ArborBaseTool, and
 * helpers such as generateDynamicFields, getHex and renderRowLabel are inherited.
 */
public class ArborMemoryIOTool extends ArborBaseTool {
	
	static Log log = LogFactory.getLog(ArborMemoryIOTool.class);
	
	public ArborMemoryIOTool( VelocityContext ctx ) {
		super(ctx);
	}
	
	/**
	 * Draws field map 0 with no reserved-field start position.
	 */
	public String buildGridBar(ArborRegister reg, MemoryIO memIo ) {
		return buildGridBar( reg, memIo, null, 0 );
	}
	
	/**
	 * Emits one div per bit for the dynamic fields that generateDynamicFields builds from the
	 * reversed fields of the chosen map and reservedFieldStartPosition. Each field's value comes
	 * from getRegisterAndField and is turned into binary text cut to the field's bit count, so a
	 * 3-bit field holding 5 gives "101". The last bit of every field gets class 'border' to mark
	 * the field edge. Any exception is printed and the method returns null instead of partial
	 * markup.
	 */
	public String buildGridBar(ArborRegister reg, MemoryIO memIo, Integer reservedFieldStartPosition, Integer fieldMapIndex ) {
		
		try {
			
			StringBuilder sb = new StringBuilder();
			List<ArborField> fields = reg.getFieldMaps().get(fieldMapIndex).getReversedFields();
			
			List<DynamicArborField> allDynamicFields = generateDynamicFields( fields, reservedFieldStartPosition );
			
			for ( DynamicArborField dynamicField : allDynamicFields ) {
				
				Long value = memIo.getRegisterAndField(reg.getStart(), reg.getStop(), dynamicField.getStart(), dynamicField.getStop() );
				
				// toBinaryString drops leading zeros, so the zero prefix lets getRight still take
				// the full field width.
				String stringValue = "00000000000000000000000000000000000000000000000000000000000" + Long.toBinaryString(value);
				String stringFieldValue = StringUtils.getRight(stringValue, dynamicField.getStop()-dynamicField.getStart()+1);
				// fieldWidth is one less than the bit count, so the loop emits every bit except
				// the last, which is appended after the loop with the border class.
				int fieldWidth = dynamicField.getStop() - dynamicField.getStart();
				int bitCounter = 0;
				
				for ( int k = 0; k < fieldWidth; k++ ) {
					
					// Reserved bits get the 'reserved' class and never a nibble separator.
					if ( "reserved".equalsIgnoreCase(dynamicField.getOriginalField().getName()) ) {
						
						bitCounter = 0;
						sb.append( "<div class='noBorder reserved'>").append(stringFieldValue.charAt(k)).append("</div>");
						
					} else {
	
						bitCounter++;
						
						// A light right border separates nibbles every four bits. With 'right' the
						// bits are counted from the field's right end; otherwise they are counted
						// from the left. For a 6-bit field (fieldWidth 5), 'right' gives shift
						// 5,4,3,2,1, so the separator falls after bit 2 (2|4), while left counting
						// puts it after bit 4 (4|2). A null nibble-boundaries value throws inside
						// the try and yields null.
						if ( dynamicField.getOriginalField().getNibbleBoundaries().equalsIgnoreCase("right") ) {
							
							int shift = fieldWidth-bitCounter + 1;
							
							if ( shift % 4 == 0 && bitCounter > 0 ) {
								sb.append( "<div class='noBorder' style='border-right: 1px solid lightgray; width: 12px;'>").append(stringFieldValue.charAt(k)).append("</div>");
							} else {
								sb.append( "<div class='noBorder'>").append(stringFieldValue.charAt(k)).append("</div>");
							}
							
						} else {
							
							if ( bitCounter % 4 == 0 && bitCounter > 0 ) {
								sb.append( "<div class='noBorder' style='border-right: 1px solid lightgray; width: 12px;'>").append(stringFieldValue.charAt(k)).append("</div>");
							} else {
								sb.append( "<div class='noBorder'>").append(stringFieldValue.charAt(k)).append("</div>");
							}
						}
					}
				}
				if ( "reserved".equalsIgnoreCase(dynamicField.getOriginalField().getName()) ) {
					sb.append("<div class='border reserved'>").append(stringFieldValue.charAt(stringFieldValue.length()-1)).append("</div>");
				} else {
					sb.append("<div class='border'>").append(stringFieldValue.charAt(stringFieldValue.length()-1)).append("</div>");
				}
			}	
			return sb.toString();
		
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;	
		}	
	}
	
	/**
	 * Cell ids get no position suffix.
	 */
	public String renderSysViewTableRows( MemoryIO memoryIO, DecodeDescriptor decode, String systemFile, String type ) {
		return renderSysViewTableRows( memoryIO, decode, systemFile, type, null);
	}
	
	/**
	 * Lays out decoded registers as address-aligned tables, each register a cell whose class width
	 * is its byte count. Cell ids join the safe id, the register's sysView start and stop, and
	 * positionId when given. Each cell links to the detail pane and its value is prefixed by
	 * createErrorNotifier's badge. An UnsupportedEncodingException while building links replaces
	 * the whole output with an error div.
	 */
	public String renderSysViewTableRows( MemoryIO memoryIO, DecodeDescriptor decode, String systemFile, String type, String positionId ) {
		
		if ( decode == null ) {
		    return renderPlainTableRows(memoryIO, systemFile, type);
		}
		
		StringBuilder sb = new StringBuilder();
		StringBuilder sbDebug = new StringBuilder();
		sb.append("<br>");
		
		// the USB xHCI extended capabilities view gets a title and its own block per capability
		boolean setCapNames = false;
		if ("USB xHCI: MMIO: Extended Capabilities Registers".equalsIgnoreCase(decode.getDescription())) {
		    setCapNames = true;
		}
		
		List<ArborRegister> registers = decode.getArborRegisters();
		List<List<ArborRegister>> rows = new ArrayList<List<ArborRegister>>();
		List<ArborRegister> row = new ArrayList<ArborRegister>();
		rows.add(row);

		// NOTE: registers are grouped into blocks of contiguous addresses; each block is rendered
		// as a continuous view of bytes, four bytes per line.
		
		try {
			// Blocks split where a register's getStart is not the previous getStop plus one, while
			// the layout below uses the sysView addresses. In the xHCI view each CapId register
			// also opens a block, so each capability is drawn on its own. With no registers the
			// single empty block makes rowSegment.get(0) throw.
			for ( int i = 0; i < registers.size(); i++ ) {
				if ( i == 0 ) {
					// if this is the first register we set it to the current row
					row.add( registers.get(i) );	
				} else {
					// for each register above 0 we check if it is one of the following
					if ( (registers.get(i).getStart() != registers.get(i-1).getStop() + 1) 
					   || (setCapNames && "CapId".equalsIgnoreCase(registers.get(i).getAbbreviation())) ) {
						// if:  this register's start does not follow the previous one's end, there is a gap and we need to create a new row
						// if:  this is USB xHCI MMIO EC view we check for CapID ==> start a new block
						row = new ArrayList<ArborRegister>();
						rows.add(row);
					}
					row.add(registers.get(i));
				}
			}

			
			// Running number across blocks, appended to the title of each CapId block whose
			// register value is 2.
			int cap2count = 1;
			for( List<ArborRegister> rowSegment : rows ) {
				
				ArborRegister firstReg = rowSegment.get(0);
				// Widens the table to whole 4-byte lines: the start is rounded down to a multiple
				// of 4 and the end up to its line's last byte. For sysView 0x06..0x09 this gives
				// 0x04..0x0B, length 8, two lines.
				Integer tableStart = firstReg.getSysViewStart();
				if ( (tableStart % 4) > 0 ) {
					tableStart = tableStart - (tableStart%4);
				}
			
				ArborRegister lastReg = rowSegment.get(rowSegment.size()-1);
				Integer tableEnd = lastReg.getSysViewStop();
				if ( (tableEnd + 1) % 4 > 0 ) {
					tableEnd = tableEnd + (4-((tableEnd+1)%4));
				}
				
				Integer tableLength = tableEnd - tableStart + 1;
				Integer numRows = (tableLength / 4);
				// addressPointer holds the last address already drawn. Starting one below
				// tableStart gives a register that begins later a leading spacer.
				int addressPointer = tableStart-1;
				// Kept across lines so each line resumes with the first register not yet drawn.
				int startRegisterIndex = 0;
			
				// Only the xHCI view emits titles, taken from the CapId register's description.
				if ( setCapNames && "CapId".equalsIgnoreCase(firstReg.getAbbreviation()) ) {
				    sb.append("<div class='table-title' style='font-size:12px;'>").append(firstReg.getDescription());
				    Long regVal = memoryIO.getRegisters( firstReg.getSysViewStart(), firstReg.getSysViewStop() );
				    if ( regVal == 2 ) {
				        sb.append(" ").append(String.valueOf(cap2count)).append(" ");
				        cap2count++;
				    }
				    sb.append("</div>");
				}
				sb.append("<div class=\"table\">");
			
				for ( int i = 0; i < numRows; i++ ) {
						
					int xWidth = 0;
					
					// The line's class carries its first address from getHex, padded with '0' to 8
					// digits.
					sb.append("<div class='tr addr").append(getHex(new Long(i*4+tableStart),"0",8)).append("'>");
				
					// Registers are added until the line holds four bytes (xWidth) or the block
					// ends. A break leaves the rest for the next line.
					for ( int r = startRegisterIndex; r < rowSegment.size(); r++ ) {
						  
						ArborRegister currentRegister = rowSegment.get(r);
						// PART 1: version lookup
						
						String currentVersion = "";
						String decodeId = "";
						boolean skip = false;
						// Takes version and decode id from a repeat that lists this register by
						// key; the repeat needs a non-empty version and its register non-empty
						// versions. The break only leaves the inner loop, so when several repeats
						// match, the last one wins. Without a match both stay empty in the link.
						for ( RegisterRepeat rr : memoryIO.getRepeats() ) {
						
							for ( ArborRegister reg : rr.getRegisters() ) {
		
								if ( !Validator.isNullOrEmpty(rr.getVersion())  ) {
									if ( !Validator.isNullOrEmpty(reg.getVersions() ) ) {
										if ( reg.getKey().equals(currentRegister.getKey()) ) {
											currentVersion = rr.getVersion();
											decodeId = rr.getDecodeId();
											break;
										}
									} 
								}
							}
						}
						
						// PART 2: take care of multiple byte registers and spaces between registers
						if ( !skip ) {
							
							ArborRegister nextRegister = null;
							if ( (r+1) < rowSegment.size() ) {
								nextRegister = rowSegment.get(r+1);
							}
							
							// A gap before the register gets a spacer of at most four bytes. If
							// that fills the line, the register waits for the next line, because
							// startRegisterIndex has not moved.
							if ( currentRegister.getSysViewStart() > (addressPointer+1) ) {
								int w = (currentRegister.getSysViewStart()-(addressPointer+1));
								if ( w > 4 ) {
									w = 4;
								}
								sb.append("<div class='spacer").append(w).append("x'>&nbsp;</div>");
								xWidth = xWidth + w; 
								addressPointer = addressPointer + w;
								
								if ( xWidth >= 4 ) {
									break;	
								}
							}
							
							// The byte count picks the tdNx, tdNx-rsvd or spacerNx class, so a
							// 2-byte register uses td2x.
							int width = currentRegister.getSysViewStop()-currentRegister.getSysViewStart() + 1;
							log.debug("Register width: " + width );
							// styleTag: reserved registers -> td1x-rsvd, spacers -> spacer1x, anything else -> td1x
							
							String styleTag = null;
							if ( "reserved".equalsIgnoreCase ( currentRegister.getName() ) || "rsvd".equalsIgnoreCase ( currentRegister.getName() ) ) {
								styleTag = "td"+width+"x-rsvd";
							} else if ("spacer".equalsIgnoreCase(currentRegister.getType())){
								styleTag = "spacer"+width+"x";
							} else {
								styleTag = "td"+width+"x";
							}
							
							// Now build the reference link 
							StringBuffer ref = new StringBuffer("/arbor/sysview?id=").append(memoryIO.getId());
							// Only the file name is URL-encoded; the other parameters are appended
							// as they are.
							ref.append("&filename=").append( URLEncoder.encode( systemFile, "UTF-8" ) );
							ref.append("&window=memoryio");
							ref.append("&pane=detail");
							ref.append("&type=").append(type);
							ref.append("&regstart=").append(currentRegister.getSysViewStart());
							ref.append("&regstop=").append(currentRegister.getSysViewStop());
							ref.append("&decode=").append(decode.getArborIndexEntry().getFilePath()).append(File.separator).append(decode.getArborIndexEntry().getFileName());
							ref.append("&address=").append(memoryIO.getScanAddress());
							ref.append("&version=").append(currentVersion);
							ref.append("&decodeid=").append(decodeId);
							// For PCI decodes, bdf is the third '_'-separated part of the id text
							// before the first '!', so 'a_b_c!d' gives 'c'. With fewer parts it is
							// left out.
							if (decode.getType().equals("pci")) {
								String[] splitId = StringUtils.split( memoryIO.getId(), "!" );
								if (splitId.length > 0 ) {
									splitId = StringUtils.split( splitId[0], "_" );
									if ( splitId.length >= 3 ) {
										ref.append("&bdf=").append(splitId[2]);
									}
								}
							}
								
							// Time to send out the html for this div
							if ("spacer".equalsIgnoreCase(currentRegister.getType())) {
								// Spacer-type registers get neither id nor link.
								sb.append("<div class='").append(styleTag).append("' group='nogroup'").append(">");
							} else {									
								sb.append("<div class='").append(styleTag).append("' id='").append(memoryIO.getSafeId()).append("_").append(currentRegister.getSysViewStart()).append("_").append(currentRegister.getSysViewStop());
								if (positionId!= null) {
									sb.append("_").append(positionId);
								}
								sb.append( "' group='nogroup'" ).append(" ref='").append(ref.toString()).append("'>");
								sb.append("<div>").append( currentRegister.getAbbreviation() ).append( "</div>");
								// Shows the register's hex value after its error badge, which is
								// empty when the register has no results.
								sb.append("<div style='color:blue;' class='register_value'>").append( createErrorNotifier(memoryIO, currentRegister,null,systemFile)).append(memoryIO.getRegisterHex( currentRegister.getSysViewStart(), currentRegister.getSysViewStop())).append("</div>");
							}
							sb.append("</div>");
							
							// The pointer moves to the register's stop. A register of four or more
							// bytes ends the line by itself.
							startRegisterIndex++;
							xWidth = xWidth + width;
							addressPointer = currentRegister.getSysViewStop();

							if ( xWidth >= 4 ) {
								break;
							}

							// A gap to the next register gets a spacer on this line. A gap of four
							// or more is cut to the bytes left before the line end: stop 0x05 and
							// next start 0x10 give 4-(6%4)=2 bytes, reaching 0x07, and the line
							// ends. The rest is drawn as leading spacers on later lines.
							if (nextRegister != null) {
								
								if ( nextRegister.getSysViewStart() > currentRegister.getSysViewStop()+1 ) {
									
									width = (nextRegister.getSysViewStart() - (currentRegister.getSysViewStop()+1));
									if ( width >= 4 ) {
										width = 4 - ((currentRegister.getSysViewStop()+1)%4);
									}
									sb.append("<div class='spacer").append(width).append("x'>&nbsp;</div>");
									addressPointer = addressPointer + width;
									xWidth = xWidth + width;
									
									if ( ((addressPointer+1) % 4) == 0 ) {
										break;
									}
								}
								
							} else {
								// The block's last register pads its line to the end (stop 0x09
								// gives a 2-byte spacer) and closes it.
								if ( ((currentRegister.getSysViewStop()+1) % 4) > 0 ) {
									width = 4 - ((currentRegister.getSysViewStop()+1)%4);
									sb.append("<div class='spacer").append(width).append("x'>&nbsp;</div>");
								}
								break;
							}
						}
					}
				
					sb.append("</div>");
					sb.append("<div style='clear:both'></div>");			
				}
				sb.append("</div>");
				
				// Address labels form a separate column, one per line at tableStart plus four per
				// line.
				sb.append("<div class=\"noBorder\">");
				
				for ( int i = 0; i < numRows; i++ ) {
					sb.append( renderRowLabel( (i*4)+tableStart ) );
				}
					
				sb.append("</div>");
				sb.append("<div style=\"clear:both;\"></div>");
				sb.append("<br/>");
			}
			
		} catch ( UnsupportedEncodingException e ) {
			sbDebug.append("Error processing memoryIO with id ").append(memoryIO.getId()).append("<br/>");
			e.printStackTrace();
			log.debug(e.getMessage());			
		}
			
		// Any recorded error replaces all generated markup.
		if ( sbDebug.length() > 0 ) {
			return "<div>" + sbDebug.toString() + "</div>";
		}
		return sb.toString();
	}
	
	/**
	 * Draws raw ranges without register names in the same 4-byte-line layout as the decoded view,
	 * after first inserting gap ranges so that lines are filled. Links always try to carry bdf,
	 * and the decode path comes from the memory IO's own index entry. Any exception in the
	 * rendering loop yields the error div. The gap step runs outside the try.
	 */
	public String renderPlainTableRows( MemoryIO memoryIO, String systemFile, String type ) {
		
		StringBuilder sb = new StringBuilder();
		StringBuilder sbDebug = new StringBuilder();
					
		List<MemoryIORange> ranges = memoryIO.getRanges();
		List<List<MemoryIORange>> rows = new ArrayList<List<MemoryIORange>>();
		List<MemoryIORange> row = new ArrayList<MemoryIORange>();
		rows.add(row);
		List<MemoryIORange> workRanges = new ArrayList<MemoryIORange>();
		
		// NOTE: ranges are grouped into blocks of contiguous addresses; each block is rendered
		// as a continuous view of bytes, four bytes per line.
		
		/******************************************************************************************
		 * The following code creates gap and blank ranges, which later will be used to show gaps
		 * and blanks in the Memory/IO screen
		 */
		int rangeStartItr = 0;
		// rangeStartItr is the next expected address; widthItr is the number of bytes already used
		// on the current line.
		int widthItr = 0;
		
		// At least one range is required, since an empty list throws here. A first range past
		// address 3 starts from its line start; otherwise counting starts at 0.
		if ( ranges.get(0).getStart() > 3 ) {
			rangeStartItr = ranges.get(0).getStart() - (ranges.get(0).getStart() % 4);	
		}
		
		for ( int i = 0; i < ranges.size(); i++ ) {
			
			if ( ranges.get(i).getStart() != rangeStartItr ) {
				
				// A later range on the same line gets a gap from the expected address up to its
				// start.
				if ( ranges.get(i).getStart()/4 ==  rangeStartItr/4 ) {
					// Then we have leading blocks missing
					MemoryIORange gap = new MemoryIORange();
					gap.setStart(rangeStartItr);
					gap.setStop(ranges.get(i).getStart()-1);
					workRanges.add(gap);
					widthItr = widthItr + (gap.getStop()-gap.getStart()+1);
					rangeStartItr = ranges.get(i).getStart();
				} else {
					// fill up the trailing blocks, then add leading blocks as needed
					MemoryIORange gapPost = new MemoryIORange();
					// A range on a later line first closes the current line with a gap to its last
					// byte, then, if unaligned, gets a gap from its own line start. For ranges
					// 0x2..0x3 and 0x9, the first gets gap 0x0..0x1, and the second gets 0x4..0x7
					// and 0x8..0x8. Only one closing line is added, so a range further away starts
					// a new block.
					gapPost.setStart(rangeStartItr);
					gapPost.setStop(rangeStartItr+(3-widthItr));
					workRanges.add(gapPost);
					
					widthItr = 0;
					rangeStartItr = ranges.get(i).getStart() - (ranges.get(i).getStart() % 4);
					
					if ( ranges.get(i).getStart() % 4 != 0 ) {
						MemoryIORange gapPre = new MemoryIORange();
						gapPre.setStart(rangeStartItr);
						gapPre.setStop(ranges.get(i).getStart() - 1);
						workRanges.add(gapPre);
						widthItr = (gapPre.getStop()-gapPre.getStart()+1);
					}
				}
			} 
			workRanges.add(ranges.get(i));
			widthItr = widthItr + (ranges.get(i).getStop()-ranges.get(i).getStart()+1);
			rangeStartItr = ranges.get(i).getStop() + 1;
			// Reducing modulo 4 keeps only the bytes a line-spanning range leaves on its last
			// line.
			widthItr = widthItr % 4;
		}
		
		// Closes the last line; in the example above this adds 0xA..0xB.
		if ( widthItr % 4 != 0 ) {
			MemoryIORange gapPost = new MemoryIORange();
			gapPost.setStart(rangeStartItr);
			gapPost.setStop(rangeStartItr+(3-widthItr));
			workRanges.add(gapPost);
		}
		
		//End creation of gaps
		/******************************************************************************************/
		
		
		ranges = workRanges;
		
		try {
			// A range not starting right after the previous one opens a new block.
			for ( int i = 0; i < ranges.size(); i++ ) {
				if ( i == 0 ) {
					// if this is the first range we set it to the current row
					row.add( ranges.get(i) );	
				} else {
					// for each range above 0 we check if it is one of the following
					if ( (ranges.get(i).getStart() != ranges.get(i-1).getStop() + 1) ) {
						// if:  this range's start does not follow the previous one's end, there is a gap and we need to create a new row
						row = new ArrayList<MemoryIORange>();
						rows.add(row);
					}
					row.add(ranges.get(i));
				}
			}
			
			for( List<MemoryIORange> rowSegment : rows ) {
				
				MemoryIORange firstReg = rowSegment.get(0);
				Integer tableStart = firstReg.getStart();
				MemoryIORange lastReg = rowSegment.get(rowSegment.size()-1);
				Integer tableEnd = lastReg.getStop();
				
				Integer tableLength = tableEnd - tableStart + 1;
				// numRows is the block length divided by 4, rounding down; block 0x0..0xB gives 3
				// lines.
				Integer numRows = (tableLength / 4);
				int addressPointer = tableStart-1;
				int startRegisterIndex = 0;
						
				sb.append("<div class=\"table\">");
					
				for ( int i = 0; i < numRows; i++ ) {
						
					int xWidth = 0;
					
					sb.append("<div class='tr'>");
				
					// Ranges fill a line until four bytes are reached. No spacers are added here,
					// since gaps are already ranges.
					for ( int r = startRegisterIndex; r < rowSegment.size(); r++ ) {  
						
						MemoryIORange currentRange = rowSegment.get(r);

						MemoryIORange nextRange = null;
						if ( (r+1) < rowSegment.size() ) {
							nextRange = rowSegment.get(r+1);
						}
						
						
						int width = currentRange.getStop()-currentRange.getStart() + 1;
						log.debug("Register width: " + width );
						// ranges without data are gaps and render as spacers
						
						String styleTag = null;
						// A range with an empty buffer renders as a spacer with no id, link or
						// value.
						if ( currentRange.getBuffer().size()==0 ) {
							styleTag = "spacer"+width+"x";
						} else {
							styleTag = "td"+width+"x";
						}
						
						// Now build the reference link 
						StringBuffer ref = new StringBuffer("/arbor/sysview?id=").append(memoryIO.getId());
						ref.append("&filename=").append( URLEncoder.encode( systemFile, "UTF-8" ) );
						ref.append("&window=memoryio");
						ref.append("&pane=detail");
						ref.append("&type=").append(type);
						ref.append("&regstart=").append(currentRange.getStart());
						ref.append("&regstop=").append(currentRange.getStop());
						ref.append("&decode=").append(memoryIO.getArborIndexEntry().getFilePath()).append(File.separator).append(memoryIO.getArborIndexEntry().getFileName());
						ref.append("&address=").append(memoryIO.getScanAddress());
						// bdf is taken from the id for every memory IO, not just PCI, using the
						// same split as the decoded view.
						String[] splitId = StringUtils.split( memoryIO.getId(), "!" );
						if (splitId.length > 0 ) {
							splitId = StringUtils.split( splitId[0], "_" );
							if ( splitId.length >= 3 ) {
								ref.append("&bdf=").append(splitId[2]);
							}
						}
							
						// Time to send out the html for this div
						if ( currentRange.getBuffer().size()==0 ) {
							sb.append("<div class='").append(styleTag).append("' group='nogroup'").append(">");
						} else {
							sb.append("<div class='").append(styleTag).append("' id='").append(memoryIO.getSafeId()).append("_").append(currentRange.getStart()).append("_").append(currentRange.getStop());
							sb.append( "' group='nogroup'" ).append(" ref='").append(ref.toString()).append("'>");
							sb.append("<div style='color:blue; margin: 8px;' class='register_value'>").append( memoryIO.getRegisterHex( currentRange.getStart(), currentRange.getStop())).append("</div>");
						}
						sb.append("</div>");
						
						startRegisterIndex++;
						xWidth = xWidth + width;
						addressPointer = currentRange.getStop();

						// A range of four or more bytes ends the line alone.
						if ( xWidth >= 4 ) {
							break;
						}

					}
				
					sb.append("</div>");
					sb.append("<div style='clear:both'></div>");			
				}
				sb.append("</div>");
				
				sb.append("<div class=\"noBorder\">");
				
				for ( int i = 0; i < numRows; i++ ) {
					sb.append( renderRowLabel( (i*4)+tableStart ) );
				}
					
				sb.append("</div>");
				sb.append("<div style=\"clear:both;\"></div>");
				sb.append("<br/>");
			}
			
		} catch ( Exception e ) {
			// The error is only logged at debug level and turns the output into the error div.
			sbDebug.append("Error processing memoryIO with id ").append(memoryIO.getId()).append("<br/>");
			log.debug(e.getMessage());			
		}
			
		if ( sbDebug.length() > 0 ) {
			return "<div>" + sbDebug.toString() + "</div>";
		}
		return sb.toString();
	}
	
	/**
	 * Collects the field's defined values that match its current value, keyed by value id, so a
	 * later value with the same id replaces an earlier one. 'valuebit' values match when they
	 * share a set bit: value 0b0110 matches 0b0100 but not 0b0001. Because the test is > 0, an AND
	 * leaving only the sign bit does not match. Other values must be equal. A null memIo gives an
	 * empty map.
	 */
	public Map<String,ArborValue> getSelectedValueMap(ArborRegister reg, ArborField selectedField, MemoryIO memIo) {
		 
		HashMap<String,ArborValue> valueMap = new HashMap<String,ArborValue>();
		Long value = null;
		
		if ( memIo != null ) {
			
			value = memIo.getRegisterAndField(reg.getStart(), reg.getStop(), selectedField.getStart(), selectedField.getStop() );
			
			// When checking the selected value we'll have to do two different things
			// 1. If the value is of type valuebit we'll have to run a bitwise AND operation on it
			// 2. If the type is anything else than valuebit we'll have to do a regular match
			for ( ArborValue checkValue : selectedField.getValues() ) {
				
				if ( "valuebit".equalsIgnoreCase(checkValue.getType()) ) {
					
					Long test = (value & checkValue.getValue());
					if ( test > 0 ) {

						valueMap.put(checkValue.getId(), checkValue);
					}
					
				} else {
					
					if ( value.equals( checkValue.getValue() ) ) {
					
						valueMap.put(checkValue.getId(), checkValue);
					}
				}
			}
		}
		
		return valueMap;
	}
	
	/**
	 * Returns the field value as decimal text, or null when memIo is null. A null reading becomes
	 * "null" through String.valueOf.
	 */
	public String getFieldValue(ArborRegister reg, ArborField selectedField, MemoryIO memIo) {
		
		String sValue = null;
		if ( memIo != null ) {
			
			Long value = memIo.getRegisterAndField(reg.getStart(), reg.getStop(), selectedField.getStart(), selectedField.getStop() );
			try {
				sValue = String.valueOf(value);
			} catch ( Throwable t ) {
				log.debug(t);
			}
		}
		return sValue;
	}
	
	/**
	 * Badge showing the memory IO's own error count and severity. Without errors it returns the
	 * text "<div>".
	 */
	public String createMemoryIOErrorNotifier( MemoryIO memIo ) {
		
		if ( memIo.getErrorCount() > 0 ){
			StringBuilder error = new StringBuilder("<span src=\"\" class=\"Messages ");
			error.append( memIo.getSeverity() ).append( "\"> " ).append(String.valueOf( memIo.getErrorCount())).append("! ").append("</span>");
			return (error.toString());
		 }	
		return ("<div>");
	}
	
	/**
	 * Counts cached check results for the element and returns a badge with the count and highest
	 * severity, or an empty string when there are none. The cache entry maps system file to result
	 * key to results. A failure reading it also gives an empty string.
	 */
	public String createErrorNotifier( MemoryIO memIo, ArborRegister reg, ArborField field, String systemFile) {
		
		WebCacheProvider web = (WebCacheProvider) WebFactory.getBean("webCacheProvider");
		Map<String, List<ArborCheckResult>> resultsMap = null;
		
		try {
			@SuppressWarnings("unchecked")
			Map<String, Map<String, List<ArborCheckResult>>> config = (Map<String, Map<String, List<ArborCheckResult>>>) web.getConfigFromCache( "allOpenedSystemsResultMaps" );
			if (config != null) {
				
				resultsMap = config.get( systemFile);
			}
		} catch ( Exception e) {
			e.printStackTrace();
			return "";
		}
		
		
		int errorCount = 0;
		// Raised to the result severity that is largest by compareTo, which is enum order.
		ArborCheckResult.ErrorSeverity severity = ArborCheckResult.ErrorSeverity.fromString("");
		
		if (resultsMap != null) {
			
			String elementKey = createKey( memIo, reg, field );
			// With no register, the key is cut to its first two '*'-separated parts plus '*', so
			// results of every register of this memory IO match.
			if ( reg == null) {
				String[] stb = StringUtils.split(elementKey, "*");
				elementKey = stb[0] + "*" + stb[1] + "*";
			}
		
			Set<String> keys = resultsMap.keySet();
			for ( String key : keys ) {
				
				// Prefix match: results stored under longer keys that begin with this key also
				// count.
				if ( key.startsWith(elementKey) ) {
					
					List<ArborCheckResult> results = resultsMap.get(key);
					for ( ArborCheckResult res : results ) {
						errorCount++;
						if ( res.getSeverity().compareTo(severity) > 0 ) {
							severity = res.getSeverity();
						}
					}
				}
			}
		}
		
		if ( errorCount > 0 ){
			StringBuilder error = new StringBuilder("<span src=\"\" class=\"Messages ");
			error.append( severity ).append( "\"> " ).append(String.valueOf( errorCount)).append("! ").append("</span>");
			return (error.toString());
		 }
		
		
		return "";
	}
	
	/**
	 * Lists only results whose key equals the element's key exactly, each as a div with its
	 * severity class and description. The wrapper's id is the last result's id and field start
	 * joined by '_'. A cache failure, a missing entry or no results all give an empty string.
	 */
	public String createErrorDescriptions (MemoryIO memIo, ArborRegister reg, ArborField field, String systemFile) {
		
		WebCacheProvider web = (WebCacheProvider) WebFactory.getBean("webCacheProvider");
		Map<String, List<ArborCheckResult>> resultsMap = null;
		String elementKey = "";
		
		try {
			@SuppressWarnings("unchecked")
			Map<String, Map<String, List<ArborCheckResult>>> config = (Map<String, Map<String, List<ArborCheckResult>>>) web.getConfigFromCache( "allOpenedSystemsResultMaps" );
			if (config != null) {
				
				resultsMap = config.get( systemFile);
			}
		} catch ( Exception e) {
			e.printStackTrace();
			return "";
		}
		
		
		int errorCount = 0;
		
		if (resultsMap != null) {
			
			elementKey = createKey( memIo, reg, field );
			StringBuffer errors = new StringBuffer();
			String fieldId = "";
			
			if (resultsMap.containsKey(elementKey)) {
				List<ArborCheckResult> results = resultsMap.get(elementKey);
				for ( ArborCheckResult res : results ) {
					fieldId = res.getId() + "_" + res.getFieldStart();
					errorCount++;
					errors.append("<div class=\"Errors " ).append(res.getSeverity()).append( "\"> " ).append(res.getDescription()).append( "</div>" ) ;	
				}
			}
			
			if ( errorCount > 0 ){
				StringBuilder error = new StringBuilder("<div id=\""+fieldId+"\" style=\"padding-bottom:10px\">");
				error.append(String.valueOf(errors)).append("</div>");
				return (error.toString());
			 }
		}
		return "";
	}
	
	/**
	 * Builds the results key through ArborCheckResult.createKey from bdf, formatted scan address,
	 * register start hex, field start hex and current value. A null memIo returns "error".
	 */
	private String createKey(MemoryIO memIo, ArborRegister reg, ArborField field ) {
		
		String bdf = "";
		String scanAddress = "";
		String scanAddressFormatted = "";
		String regStartHex = "";
		String fieldStartHex = "";
		Long fieldValue = null;
		
		if ( memIo !=null) {
			
			// By default bdf is the whole id.
			bdf = memIo.getId();
			if ( memIo.getScanAddress() != null ) {
				// Every 'h' is removed, the address is reformatted by a separate ArborBaseTool
				// with an empty context, and one 'h' is appended.
				scanAddress = memIo.getScanAddress().replace("h", "");
				ArborBaseTool arborTool = new ArborBaseTool(new VelocityContext());
				scanAddressFormatted = arborTool.formatRegisterHexType2(scanAddress) + "h";
			}
			// For config-space ids, bdf is the third '_'-separated part before the first '!', or
			// 'local_xapic' when there are fewer parts, and the scan address is dropped.
			if (memIo.getId().contains("configspace")) {
				
				String[] idParts = StringUtils.split( memIo.getId(), "!" );
				String[] nameParts = StringUtils.split( idParts[0], "_" );
				bdf = (nameParts.length > 2) ? nameParts[2] : "local_xapic";	
				scanAddressFormatted = "";
			}
			if ( reg != null) {
				
				// The register start gets an 'h' suffix, but the field start below does not. The
				// value is the whole register unless a field is given, in which case it is just
				// the field's bits.
				regStartHex = Long.toHexString(reg.getStart()).concat("h");
				fieldValue = memIo.getRegisters( reg.getStart(), reg.getStop() );	
			
				if (field != null){	
					
					fieldStartHex = Integer.toHexString(field.getStart());
					fieldValue = memIo.getRegisterAndField(reg.getStart(), reg.getStop(), field.getStart(), field.getStop() );
				}
			}
			
			return ArborCheckResult.createKey(bdf, scanAddressFormatted, regStartHex, fieldStartHex, fieldValue);
		}	
		return "error";
	}
}
