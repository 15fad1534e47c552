/*
 * Builds a tree of PCI functions and renders it as a string of canvas drawing calls produced by
 * KineticCanvasUtils. Each node holds one or more functions (the first one drives labels and
 * decisions), a list of child nodes and a parent link. Jackson serializes only the children plus
 * the first function under the key "device". Layout is computed bottom-up: calculateWidth and
 * calculateHeight recurse over the children. drawMe then walks top-down, placing each child one
 * row lower and advancing the left edge by that child's computed width.
 */
package com.rentalor.arbor.domain;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rentalor.arbor.utils.KineticCanvasUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * The parent link is excluded so serialization does not loop back up the tree. The devices list is
 * excluded because the "device" getter exposes only its first entry.
 */
@JsonIgnoreProperties( {"devices", "parent"})
public class PCIDeviceTreeNode
{
	// These are public and mutable. The layout maths reads them on every call, and drawMe also
	// hard-codes 70 as BOX_WIDTH plus the left and right margins, so changing them here alone
	// would desync the two.
	public static int BOX_WIDTH = 50;
	public static int BOX_HEIGHT = 40;
	// The indices are used as [0] top, [1] right, [2] bottom and [3] left throughout the width and
	// height calculations.
	public static int[] BOX_MARGIN = { 10, 10, 10, 10 }; // top right bottom left
	
	// The functions that share this node; more than one makes the node wider and draws a gray
	// group box in drawMe.
	List<PCIDevice> devices = new LinkedList<PCIDevice>();
	List<PCIDeviceTreeNode> children = new LinkedList<PCIDeviceTreeNode>();
	// A null parent marks the root, which drawMe draws as a large background rectangle instead of
	// a device box.
	PCIDeviceTreeNode parent = null;

	public List<PCIDevice> getDevices() {
		return devices;
	}

	public void setDevices(List<PCIDevice> devices) {
		this.devices = devices;
	}
	
	public void addDevice (PCIDevice p)
	{
		devices.add (p);
	}
	
	@JsonGetter("device") // used for JSON serialization of the class, returns the first PCI device in the list of function devices (first entry)
	public PCIDevice getFirstDevice ()
	{
		// An empty list yields null, and most of drawMe and toString dereference this result, so a
		// node is expected to hold at least one function.
		return devices.size() > 0 ? devices.get (0) : null;
	}

	public List<PCIDeviceTreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<PCIDeviceTreeNode> children) {
		this.children = children;
	}

	public PCIDeviceTreeNode getParent() {
		return parent;
	}

	public void setParent(PCIDeviceTreeNode parent) {
		this.parent = parent;
	}
	
	// Creates a node holding a single function.
	public PCIDeviceTreeNode (PCIDevice root, PCIDeviceTreeNode parent)
	{
		devices.add (root);
		this.parent = parent;
	}
	
	// Adopts the caller's list directly, so later addDevice calls mutate that same list.
	public PCIDeviceTreeNode (List<PCIDevice> dev, PCIDeviceTreeNode parent)
	{
		devices = dev;
		this.parent = parent;
	}
	
	public String toString ()
	{
		return toString (1);
	}
	
	// Produces one line per node, indented by depth, with children one tab deeper; toString()
	// starts the root at one tab.
	public String toString (int tabLevel)
	{
		StringBuffer ret = new StringBuffer ();
				
		printTabs (ret, tabLevel);
		ret.append (getFirstDevice().id).append ("\n");
		
		for (PCIDeviceTreeNode t : children) {
			ret.append (t.toString(tabLevel + 1));
		}
		
		return ret.toString();
	}
	
	private void printTabs (StringBuffer ret, int n)
	{
		for (int i=0; i<n; ++i) {
			ret.append ("\t");
		}
	}
	
	// Takes the larger of the children's total width and this node's own row of functions. For
	// example, a leaf with one function gives 70. A leaf with three functions gives 70 + 2*60 =
	// 190. A node with two single-function leaf children gives max(70, 140) = 140.
	public Integer calculateWidth ()
	{
		Integer topSize = BOX_WIDTH + BOX_MARGIN[3] + BOX_MARGIN[1];
		Integer size;
		
		if (children.size() > 0)
		{
			size = 0;
		
			for (PCIDeviceTreeNode t : children) {
				size += t.calculateWidth();
			}
		}
		else
			size = BOX_WIDTH + BOX_MARGIN[3] + BOX_MARGIN[1];
			
		// Each extra function adds one box plus one left margin (60), not a full 70.
		if (devices.size () > 1)
			topSize += ((devices.size () - 1)*(BOX_WIDTH + BOX_MARGIN[3]));
			
		return Math.max(topSize, size);
	}	
	
	// Width of the first child's subtree, or of a single box when there are no children
	public Integer calculateFirstDescendantWidth ()
	{
		Integer topSize = BOX_WIDTH + BOX_MARGIN[3] + BOX_MARGIN[1];
		Integer size;
		
		if (children.size() > 0)
		{
			size = 0;
		
			
			size += children.get(0).calculateWidth();
		}
		else
			size = BOX_WIDTH + BOX_MARGIN[3] + BOX_MARGIN[1];
			
		if (devices.size () > 1)
			topSize += ((devices.size () - 1)*(BOX_WIDTH + BOX_MARGIN[3]));
			
		// Only the first child's width, or 70 for a leaf, is returned. drawMe subtracts 70 and
		// halves the difference to find how far the first child's centre sits inside this node.
		return size;
	}
	
	// Width of the last child's subtree, or of a single box when there are no children
	public Integer calculateLastDescendantWidth ()
	{
		Integer topSize = BOX_WIDTH + BOX_MARGIN[3] + BOX_MARGIN[1];
		Integer size;
		
		if (children.size() > 0)
		{
			size = 0;
		
			
			size += children.get(children.size() - 1).calculateWidth();
		}
		else
			size = BOX_WIDTH + BOX_MARGIN[3] + BOX_MARGIN[1];
			
		if (devices.size () > 1)
			topSize += ((devices.size () - 1)*(BOX_WIDTH + BOX_MARGIN[3]));
			
		// As with the first-descendant version, only the last child's width, or 70, is returned,
		// and it feeds the right-side inset in drawMe.
		return size;
	}
	
	// A leaf is one box tall (40). Each level adds 100 (two box heights plus top and bottom
	// margins), so a root with leaf children measures 140.
	public Integer calculateHeight ()
	{
		int maxsize = BOX_HEIGHT;
		
		for (PCIDeviceTreeNode t : children) 
		{
			// Each child level takes 2*40+10+10 = 100 pixels, which matches the vertical step
			// drawMe uses when recursing.
			int nh = (2 * BOX_HEIGHT) + BOX_MARGIN [0] + BOX_MARGIN [2] + t.calculateHeight ();
			maxsize = Math.max (maxsize, nh);
		}
		
		return maxsize;
	}
	
	public String drawMe ()
	{
		return drawMe (0, 0);
	}
	
	// Emits drawing commands for this node and its subtree, with left and top as the node's
	// top-left corner. The order matters: group backgrounds first, then the device boxes, then
	// connecting lines and bus labels, and finally the children at top+100.
	public String drawMe (int left, int top)
	{
		StringBuilder ret = new StringBuilder ();		
		boolean multigreen = false;
		
		int width = calculateWidth ();                                                                          /* The width of this tree node */
		
		// 70 is the width of a single box including its margins
		int correctedWidth = width - (calculateFirstDescendantWidth() - 70)/2 - (calculateLastDescendantWidth() - 70)/2;
		
		// The first child's centre is inset by half its excess over a single box. With a first
		// child of width 140, start = left + 35. correctedWidth likewise trims both ends, so the
		// span runs from the first child's centre area to the last child's centre area.
		int start = left + (calculateFirstDescendantWidth() - 70) / 2;
		
		// Centres a single box within the full node width; the single and multi-function branches
		// below may move it.
		int x = left + (width - BOX_WIDTH) / 2;                                                                  /* The x-location of the PCI device icon, here */
		int y = top + BOX_MARGIN [0];                                                                               /* The y-location of the PCI device icon */
		
		// The root branch draws the backdrop and a trunk line, then gray bands behind runs of
		// children that share a device number.
		if (parent == null)
		{
			// Backdrop height is 3*40 + 2*20 - 10 = 150.
			ret.append (KineticCanvasUtils.drawRect (start, top, correctedWidth, 3*BOX_HEIGHT + 2*(BOX_MARGIN[0] + BOX_MARGIN[2]) - BOX_MARGIN[2], "#ffb9a3", "black", 2)); 
			// The trunk line uses absolute y values 130 to 180 and not top, so it lines up only
			// when the root is drawn at top = 0.
			ret.append (KineticCanvasUtils.drawLine (new int [] {start + correctedWidth/2, 130, start + correctedWidth/2, 180}, "black", 2));
							
			// We want to draw rects around PCI devices that are on the same level within an IO avenue...
			int grayboxtop;
			// 10 + 40 + 10 + 30 puts the gray band at top+90, just under where the children's
			// boxes begin at top+110.
			grayboxtop = top + BOX_MARGIN[0] + BOX_HEIGHT + BOX_MARGIN [2] + 3*BOX_HEIGHT/4;
			int grayboxleft = start + BOX_MARGIN[0];
			int grayboxheight = BOX_MARGIN[0] + BOX_HEIGHT + BOX_HEIGHT/4 - 1;
			
			//handle each PCI device in the IO avenue...
			for (int i=0; i < children.size() - 1; i++)
			{
				// A gray band starts only when two adjacent children have the same device number.
				// The inner loop then adds every later child with that device number, contiguous
				// or not.
				if (children.get(i).getFirstDevice().getDevice() == children.get(i+1).getFirstDevice().getDevice())
				{
		
					PCIDeviceTreeNode lastInDeviceTrain = children.get(i+1);
					
					int grayboxwidth = children.get(i).calculateWidth() + children.get(i+1).calculateWidth();
					for (int j = i + 2; j < children.size(); j++)
					{
						if (children.get(i).getFirstDevice().getDevice() == children.get(j).getFirstDevice().getDevice())
						{
							lastInDeviceTrain = children.get(j);
							grayboxwidth = grayboxwidth + lastInDeviceTrain.calculateWidth();
						}
					}
					
					// adjusts the box to fit an IO avenue
					grayboxwidth = grayboxwidth - (lastInDeviceTrain.calculateLastDescendantWidth() - 70)/2;
					
					// Both ends of the band are trimmed by half the excess of the outermost
					// subtrees, so the band hugs the boxes and not the full subtrees.
					grayboxwidth = grayboxwidth - (children.get(i).calculateFirstDescendantWidth() - 70)/2;

					ret.append (KineticCanvasUtils.drawRect(grayboxleft - 5, grayboxtop, grayboxwidth - 10, grayboxheight, "#cccccc", "", 0));
					// Jumping i to the last child in the run, combined with the loop's i++, makes
					// scanning resume after the band.
					i = children.indexOf(lastInDeviceTrain);
					grayboxleft = grayboxleft + grayboxwidth;
				}
				else
					grayboxleft += (children.get(i).calculateWidth()/2 + children.get(i+1).calculateWidth()/2);
			}
		}
		
		else if ("Switch Upstream Port".equals (getFirstDevice().getDeviceType()))
		{
			// The outline starts narrow around this port's box, then widens to the corrected span
			// of its children and runs down to the same 150-pixel depth as the root backdrop.
			ret.append (KineticCanvasUtils.drawPolygon (new int [] {x - 10, top, x + BOX_WIDTH + 10, top,
					x + BOX_WIDTH + 10, top + BOX_HEIGHT + 20, 
					start + correctedWidth - 5, top + BOX_HEIGHT + BOX_HEIGHT, 
					
					start + correctedWidth - 5, top + (3*BOX_HEIGHT + 2*(BOX_MARGIN[0] + BOX_MARGIN[2]) - BOX_MARGIN[2]), 
					start + 5, top + (3*BOX_HEIGHT + 2*(BOX_MARGIN[0] + BOX_MARGIN[2]) - BOX_MARGIN[2]),
					
					start + 5, top + 20+BOX_HEIGHT+BOX_HEIGHT-20,
					x - 10, top + BOX_HEIGHT + 20, 
					x - 10, top}, 
					"black", 2, "#9aa7da"));
		}
			
		else if (getFirstDevice ().getPciSubClassProgInterface () != null && 
				("Sub PCI/PCI bridge".equals (getFirstDevice ().getPciSubClassProgInterface ().getAbbreviation()) ||
				"PCI/PCI bridge".equals (getFirstDevice ().getPciSubClassProgInterface ().getAbbreviation ())))
		{
			if (children.size() > 0)
			{
			// Green grouping is skipped when the bridge leads straight into a switch upstream
			// port, since that port draws its own outline.
			if (!"Switch Upstream Port".equals(children.get(0).getFirstDevice().getDeviceType())) {
				
					// We want to draw green boxes around PCI devices that are on the same level within an IO avenue...
					
					//handle each PCI device in the IO avenue...
					int gl, gt, gw, gh;
					gl = start + 4;
					// Green boxes sit at the children's row, top+100, and are 60 tall.
					gt = top + (2*BOX_HEIGHT) + BOX_MARGIN[0] + BOX_MARGIN[2];
					gw = 0;
					gh = BOX_HEIGHT + 2*BOX_MARGIN[0]; 
					int greenBoxCount = 0;
					// Each outer pass draws exactly one green box. It covers a contiguous run of
					// children with the same device number, or a single child. The inner loop
					// stops at the first child with a different device number and rewinds i to
					// just before it.
					for (int i=0; i < children.size(); i++)
					{
						// Only the very first box is shortened on the left, by the first child's
						// half-excess, matching the inset used for start.
						gw = children.get(i).calculateWidth() - (i == 0 ? (calculateFirstDescendantWidth() - 70)/2 : 0);
						greenBoxCount++;
						
						// greenBoxCount counts the green boxes drawn on this bridge
						// if its more than one...then its a series of trains...
						if (i+1 < children.size())
						{
							for (int j= i+1; j < children.size(); j++)
							{
								if (children.get(i).getFirstDevice().getDevice() == children.get(j).getFirstDevice().getDevice())
								{
									// subsequent functions of the same device share the green box
									gw = gw +  children.get(j).calculateWidth();
									
									if (j+1 < children.size()) // make sure we have another element in the list in future index
									{
										// if not last element continue with loop
										continue;
									}
									else
									{
										// else we now to draw the greenbox
										gw -= 8 + (calculateLastDescendantWidth() - 70)/2;
										ret.append (KineticCanvasUtils.drawRect(gl, gt, gw, gh, "#8bc657", "black", 2));
										i = j;
										break;
										
									}
								}
								else
									// this is the case when we are at the end of a series of train on the same function
									// or we just have a single function on this level
								{
									// The 8-pixel trim leaves a gap between adjacent green boxes,
									// and gl then skips past the box plus that gap.
									gw -= 8;
									ret.append (KineticCanvasUtils.drawRect(gl, gt, gw, gh, "#8bc657", "black", 2));
									gl = gl + gw + 8;
									// fix the outer loop index in this case
									i = j - 1;
									break;
								}
							}
						}
						else // this case we have a single device function in the greenbox
							{
								// The last child alone takes the right-side trim, mirroring the
								// left trim applied to the first box.
								gw -= 8 + (calculateLastDescendantWidth() - 70)/2;
								ret.append (KineticCanvasUtils.drawRect(gl, gt, gw, gh, "#8bc657", "black", 2));
								gl += gw + 10;
							}
					}
					
					
			
					// With two or more green boxes, this node draws a small comb instead of the
					// normal distribution line. That is, one stub above each box joined by a
					// horizontal bar 20 pixels above the boxes.
					multigreen = greenBoxCount >= 2;
					if (multigreen)
					{
						// This second pass repeats the grouping walk of the green-box loop to find
						// each box centre, but starts from left and not start and does not trim
						// the first box.
						gl = left + 4;
						gt = top + (2*BOX_HEIGHT) + BOX_MARGIN[0] + BOX_MARGIN[2];
						gw = 0;
						gh = BOX_HEIGHT + 2*BOX_MARGIN[0];
						int fx = -1, lx = -1;
						
						for (int i=0; i < children.size(); i++)
						{
							gw = children.get(i).calculateWidth();
							
							if (i+1 < children.size())
							{
								for (int j= i+1; j < children.size(); j++)
								{
									if (children.get(i).getFirstDevice().getDevice() == children.get(j).getFirstDevice().getDevice())
									{
										gw = gw +  children.get(j).calculateWidth();
										
										if (j+1 < children.size()) // make sure we have another element in the list in future index
										{
											// if not last element continue with loop
											continue;
										}
										else
										{
											// else we now to draw the line to the greenbox
											gw -= 8;
											
											// fx is kept from the first group only and lx is
											// updated for every group, so the bar spans the first
											// to the last box centre.
											if (fx < 0) fx = gl + gw/2;
											
											lx = gl + gw/2;
											
											ret.append (KineticCanvasUtils.drawLine(new int [] {
													gl + gw/2, gt - 20,
													gl + gw/2, gt
													}, "black", 2));
											i = j;
											break;
											
										}
									}
								
									else
									{
										gw -= 8;
										if (fx < 0) fx = gl + gw/2;
										
										lx = gl + gw/2;
										
										ret.append (KineticCanvasUtils.drawLine(new int [] {
												gl + gw/2, gt - 20,
												gl + gw/2, gt
												}, "black", 2));
										
										gl = gl + gw + 8;
										// fix the outer loop index in this case
										i = j - 1;
										break;
									}
								}// for j
							} // - check if not at end of children
							else // this case we have a single device function in the greenbox
							{
								gw -= 8;
								if (fx < 0) fx = gl + gw/2;
								
								lx = gl + gw/2;
								
								ret.append (KineticCanvasUtils.drawLine(new int [] {
										gl + gw/2, gt - 20, 
										gl + gw/2, gt
										}, "black", 2));
								
								gl += gw + 10;
								
							}
							
							// The bar is redrawn on each pass with the current lx; the last
							// drawing spans the full comb.
							ret.append (KineticCanvasUtils.drawLine(new int [] {
									fx, gt - 20, 
									lx, gt - 20
									}, "black", 2));
							
							
						}
					} // if multi green
			}
		} // - test to make sure 'Sub PCI bridge'
		}

		
		// A single function gets a plain orange box with an ID label. The tooltip joins vendor and
		// device names with a literal backslash-n sequence.
		if (devices.size () == 1)
		{
			String tt = "";
			if (getFirstDevice().getVendor() != null) { tt += getFirstDevice().getVendor().getName() + "\\n"; }
			if (getFirstDevice().getVendorDevice() != null) { tt += getFirstDevice().getVendorDevice().getName(); }
			
			// A switch upstream port stays centred on its full width, because its polygon was
			// built around that position.
			if ("Switch Upstream Port".equals(getFirstDevice().getDeviceType())) {
				x = left + (width - BOX_WIDTH)/2;
			}
			else
				x = start + (correctedWidth - BOX_WIDTH)/2;
			
			ret.append (KineticCanvasUtils.drawRect(x, y, BOX_WIDTH, BOX_HEIGHT, "#fbaf53", "black", 2, tt));
			ret.append (KineticCanvasUtils.drawText (getFirstDevice().getId(), "black", x, y + BOX_HEIGHT/2 - 6, BOX_WIDTH, 18, "center", 12, tt));
		}
		else
		{
			// This shifts x left so the row of functions is centred. For 3 functions, x moves by
			// (60*2)/2 + 5 = 65, and the gray backing is 3*50 + 10*2 + 10 = 180 wide.
			x -= (((BOX_WIDTH + 10) * (devices.size () - 1)) / 2) + 5;                                   /* set x so the group of IDs is centered */
			
			int gw = ((devices.size()) * BOX_WIDTH) + (10 * (devices.size() - 1)) + 10;                   /* Width for the grey drawRect to fit the multifunction device */
			
			ret.append (KineticCanvasUtils.drawRect(x, y - 5, gw, BOX_HEIGHT + 10, "#cccccc", "", 0));
			x += 5;
			
			for (PCIDevice p : devices)
			{
				String tt = "";
				if (p.getVendor() != null) { tt += p.getVendor().getName() + "\\n"; }
				if (p.getVendorDevice() != null) { tt += p.getVendorDevice().getName(); }
				
				ret.append (KineticCanvasUtils.drawRect(x, y, BOX_WIDTH, BOX_HEIGHT, "#fbaf53", "black", 2, tt));
				ret.append (KineticCanvasUtils.drawText (p.getId(), "black", x, y + BOX_HEIGHT/2 - 10, BOX_WIDTH, BOX_HEIGHT, "center", 12));
				
				x += BOX_WIDTH + 10;			
			}
			
			// After the loop, x is reset to the centre plus 10; the line-drawing code below uses
			// it as the stem position.
			x = (left + (width - BOX_WIDTH)/2) + 10;                                                      /* restore x to the center again, if needed for line drawing */
		}
		
		// A downstream bus is drawn for upstream ports and for function 0 of device 0 on anything
		// other than a downstream port.
		if ("Switch Upstream Port".equals(getFirstDevice().getDeviceType()) ||
				(!"Switch Downstream Port".equals(getFirstDevice().getDeviceType()) &&
				 getFirstDevice().getDevice() == 0 &&
				 getFirstDevice().getFunction() == 0)
				)
		{
			if (children.size () > 0)
			{
				int lx = x + (BOX_WIDTH / 2), ly = devices.size () > 1 ? y + BOX_HEIGHT + 5 : y + BOX_HEIGHT, dx = x + (BOX_WIDTH / 2), dy;  
				
				// The stem starts 10 lower when capability "10" exists and the four-bit field read
				// from it equals 7. The same test shortens the child drop lines further down.
				ly += (getFirstDevice().getCapability ("10") != null && getFirstDevice (). getRegisterAndField (2, 3, 4, 7, getFirstDevice().getCapability ("10").address) == 7) ? 10 : 0;
							
				
				// The stem ends half a box plus a margin below its start, and 5 less when a gray
				// multi-function box is present.
				dy = devices.size () > 1 ? ly + BOX_HEIGHT/2 + BOX_MARGIN [2] - 5 : ly + BOX_HEIGHT/2 + BOX_MARGIN [2];
				
				if (multigreen)
					dy -= 10;
				
				
				ret.append (KineticCanvasUtils.drawLine (new int [] {lx, ly, dx, dy}, "black", 2));
				
				// The label prefers the secondary bus number and falls back to the device's own
				// bus.
				ret.append (KineticCanvasUtils.drawText ("Bus " + (getFirstDevice().getSecondaryBusNumber() == null ? getFirstDevice().getBus() : getFirstDevice().getSecondaryBusNumber()), "black", lx + 4, ly + 2*BOX_MARGIN [0] - 10, 200, 12, "left", 10));
				if (!multigreen) {
					// The distribution line normally runs from the first child's centre to the
					// last child's centre. For example, with two 70-wide children at left = 0, it
					// runs from 35 to 0 + 35 + 140 - 35 - 35 = 105.
					lx = left + children.get(0).calculateWidth()/2;
					ly = dy;
					
					dx = lx + calculateWidth() - children.get(0).calculateWidth()/2 - children.get(children.size()-1).calculateWidth()/2;
					dy = ly;
					
					if (children.size() >= 2) {					
						int firstNodeWidth = children.get(0).calculateWidth()/2;
						int lastNodeWidth =  children.get(children.size()-1).calculateWidth();
						
						
						
						// When the first children share a device number, the line's left end moves
						// right so it meets the middle of their shared connector instead of the
						// first child's centre.
						if (children.get(0).getFirstDevice().getDevice() == children.get(1).getFirstDevice().getDevice())
						{
							int lastNodeGray = 1;
							for (int j=1; j < children.size(); j++)
							{
								if (children.get(0).getFirstDevice().getDevice() == children.get(j).getFirstDevice().getDevice()) {
									firstNodeWidth = firstNodeWidth + children.get(j).calculateWidth();
									lastNodeGray = j;
								}
							}
							int widthOfDistLine = (firstNodeWidth  - (children.get(lastNodeGray).calculateWidth()/2))/2;
							lx += widthOfDistLine; // push the dist line over to that 
						}
						
						
						// Likewise, a trailing run with the same device number moves the right end
						// to the centre of that run's total width.
						if (children.get(children.size()-1).getFirstDevice().getDevice() == children.get(children.size()-2).getFirstDevice().getDevice())
						{
							lastNodeWidth = children.get(children.size()-1).calculateWidth() + children.get(children.size()-2).calculateWidth();
							
							for (int j=children.size()-3; j > -1; j--) {
								                                        
								if (children.get(children.size()-1).getFirstDevice().getDevice() == children.get(j).getFirstDevice().getDevice())
								{
									lastNodeWidth += children.get(j).calculateWidth();
								}
								
		
							}
							dx = left + calculateWidth() - lastNodeWidth/2;
						}
						
						
						// When every child from first to last has one device number, the line
						// collapses to a point, and the per-group connector below carries the
						// links instead.
						if (children.get(children.size()-1).getFirstDevice().getDevice() == children.get(0).getFirstDevice().getDevice()) {
							dx = lx;   // if the first and last children are the same device
						}
							
						
					}
					
					ret.append (KineticCanvasUtils.drawLine (new int [] {lx, ly, dx, dy}, "black", 2));
					int tempLeft = left;
					int wi;
					
					// The drop lines to single children end 30 below the distribution line, at the
					// children's box row.
					dy = ly + BOX_HEIGHT/2 + BOX_MARGIN [0];
					PCIDeviceTreeNode dtn;
					for (int i=0; i < children.size(); i++) 
					{
						dtn = children.get (i);
						
						// A run of adjacent children with one device number gets a local
						// connector. That is, a short vertical line to each of them, a horizontal
						// bar across them, and a riser from the distribution line to the bar's
						// midpoint.
						if (i < (children.size () -1) && children.get(i+1).getFirstDevice().getDevice() == dtn.getFirstDevice().getDevice())
						{
							
							int slx1, sly1, slx2, sly2, cly, clx, slwidth;
							
							
							slx1 = tempLeft + dtn.calculateWidth()/2;
							// 75 + 20 puts the local bar at top+95; the drops from it end at cly,
							// 150 below top.
							sly1 = top + 15*BOX_HEIGHT/8 + BOX_MARGIN[0] + BOX_MARGIN[2];
							sly2  = sly1;
							slwidth = dtn.calculateWidth()/2 + children.get(i+1).calculateWidth();
							
							PCIDeviceTreeNode lastInDeviceTrain = children.get(i+1);
							
							clx = tempLeft + dtn.calculateWidth()/2;
							cly = top + 3*BOX_HEIGHT + 2*BOX_MARGIN[0] + BOX_MARGIN[2];
							ret.append (KineticCanvasUtils.drawLine (new int [] {clx, sly1, clx, cly}, "black", 2));
							
							clx = tempLeft + dtn.calculateWidth() + children.get(i+1).calculateWidth()/2;
							ret.append (KineticCanvasUtils.drawLine (new int [] {clx, sly1, clx, cly}, "black", 2));
							for (int j = i + 2; j < children.size(); j++)
							{
								if (children.get(i).getFirstDevice().getDevice() == children.get(j).getFirstDevice().getDevice())
								{
									lastInDeviceTrain = children.get(j);
									slwidth = slwidth + lastInDeviceTrain.calculateWidth();
									clx = slx1 + slwidth - lastInDeviceTrain.calculateWidth()/2;
									ret.append (KineticCanvasUtils.drawLine (new int [] {clx, sly1, clx, cly}, "black", 2));
								}
								else
									break;
							}
							
							// i moves to the last child in the run; with the loop's i++, the next
							// pass handles the child after it.
							i = children.indexOf(lastInDeviceTrain);
							
							slwidth -= lastInDeviceTrain.calculateWidth()/2;
														
							slx2  = slx1 + slwidth;
							
							ret.append (KineticCanvasUtils.drawLine (new int [] {slx1, sly1, slx2, sly2}, "black", 2));
								
							// tempLeft moves to the right edge of the run, so the following
							// child's drop line is centred in its own width.
							tempLeft = slx2 + lastInDeviceTrain.calculateWidth()/2;
							
							slx1 = slx1 + slwidth/2;
							// The riser goes from top+80, the level of the distribution line, down
							// to the local bar.
							sly1 = top + 3*BOX_HEIGHT/2 + BOX_MARGIN[0] + BOX_MARGIN[2];
							ret.append (KineticCanvasUtils.drawLine (new int [] {slx1, sly1, slx1, sly2}, "black", 2));
						} else {
							wi = dtn.calculateWidth();
							int tl = tempLeft;
							tempLeft += (wi/2);
													
	
							if (getFirstDevice ().getCapability ("10") != null && getFirstDevice (). getRegisterAndField (2, 3, 4, 7, getFirstDevice().getCapability ("10").address) == 7)
								ret.append (KineticCanvasUtils.drawLine (new int [] {tempLeft, ly, tempLeft, dy - 20}, "black", 2));
							else	
								ret.append (KineticCanvasUtils.drawLine (new int [] {tempLeft, ly, tempLeft, dy}, "black", 2));
							tempLeft = tl + wi;
						}
						
					} // end for
				}
				
				
			}
		}
		
		// A bridge with a nonzero field from register 15 and no capability "10" gets a plain black
		// bus line straight down from its centre.
		if (getFirstDevice().getSecondaryBusNumber() != null && getFirstDevice().getField (15L, 0, 6) != 0 && getFirstDevice ().getCapability ("10") == null)
		{
			
			int tl = left + calculateWidth()/2;
			
			int off = (children.size() > 0) ?  0 : 10;
			
			int yoff = multigreen ? -20 : 0;
			
			ret.append (KineticCanvasUtils.drawLine (new int [] {tl, y + BOX_HEIGHT, tl, y + BOX_HEIGHT + BOX_MARGIN[0] + BOX_HEIGHT + off + yoff}, "black", 2));
			ret.append (KineticCanvasUtils.drawText ("Bus " + getFirstDevice().getSecondaryBusNumber(), "black", tl + 10, y + BOX_HEIGHT + 2*BOX_MARGIN [0], 200, 12, "left", 10));
			
			
		} 
		else if (getFirstDevice().getSecondaryBusNumber() != null && (getFirstDevice ().getCapability ("10") == null || getFirstDevice (). getRegisterAndField (2, 3, 4, 7, getFirstDevice().getCapability ("10").address) != 7) && getFirstDevice().getSecondaryBusNumber() != null
				&& !"Switch Upstream Port".equals(getFirstDevice().getDeviceType())  // don't draw bus for the upstream port of the switch
				&& !("Root Port".equals(getFirstDevice().getDeviceType()) && (getFirstDevice().getDevice() == 0 && getFirstDevice().getFunction() == 0))) // nor for function 0 of device 0 on a root port
		{
			
			
			int tl = left + calculateWidth()/2;
			
			int off = 0;
			
			// When the capability "10" field equals 8, the whole arrow pair is moved 10 lower and
			// shortened by 10.
			if (getFirstDevice().getSecondaryBusNumber() != null && getFirstDevice ().getCapability ("10") != null && getFirstDevice().getRegisterAndField (2, 3, 4, 7, getFirstDevice().getCapability ("10").address) == 8) {
				off = -10;
				y+=10;
			}
			
			// Two offset blue lines form a bidirectional link symbol.
			ret.append (KineticCanvasUtils.drawLine (new int [] {tl-4, y + BOX_HEIGHT + 2, tl-4, y + BOX_HEIGHT + BOX_MARGIN[0] + BOX_HEIGHT + off - 4}, "blue", 2));
			ret.append (KineticCanvasUtils.drawLine (new int [] {tl+4, y + BOX_HEIGHT + 4, tl+4, y + BOX_HEIGHT + BOX_MARGIN[0] + BOX_HEIGHT + off - 2}, "blue", 2));
			
			// Draws a downward arrowhead at the bottom of the left line.
			ret.append (KineticCanvasUtils.drawPolygon (new int [] {tl - 4, y + BOX_HEIGHT + BOX_MARGIN[0] + BOX_HEIGHT + off - 3,
					tl - 8, y + BOX_HEIGHT + BOX_MARGIN[0] + BOX_HEIGHT - 5 + off - 3,
					tl, y + BOX_HEIGHT + BOX_MARGIN[0] + BOX_HEIGHT - 5 + off - 3,
					tl - 4, y + BOX_HEIGHT + BOX_MARGIN[0] + BOX_HEIGHT + off - 3}, "blue", 2, "blue"));
		
			// Draws an upward arrowhead at the top of the right line.
			ret.append (KineticCanvasUtils.drawPolygon (new int [] {tl+4, y + BOX_HEIGHT + 4,
					tl + 8, y + BOX_HEIGHT + 5 + 4,
					tl, y + BOX_HEIGHT + 5 + 4,
					tl + 4, y + BOX_HEIGHT + 4}, "blue", 2, "blue"));
			
			
			ret.append (KineticCanvasUtils.drawText ("Bus " + getFirstDevice().getSecondaryBusNumber(), "blue", tl + 10, y + BOX_HEIGHT + BOX_MARGIN [0], 200, 12, "left", 10));
			
			
			
			// if we have children, show the link width and speed
			
			if (children.size() >  0) {
				
				LinkInfo linkInfo = getFirstDevice().getLinkInfo();

				
				if (linkInfo != null)
				{
					// Each link label is wrapped on its own, so an exception from either getter
					// only drops that label and rendering continues.
					try { ret.append (KineticCanvasUtils.drawText (linkInfo.getNegotiatedLinkWidth(), "blue", tl + 10, y + BOX_HEIGHT + 2*BOX_MARGIN [0], 200, 12, "left", 10)); } catch(Exception ex) {
					}
					try { ret.append (KineticCanvasUtils.drawText (linkInfo.getCurrentLinkSpeed(), "blue", tl + 10, y + BOX_HEIGHT + 3*BOX_MARGIN [0], 200, 12, "left", 10)); } catch(Exception ex) {
					}
				}
			}
		}
		
		
		// Each child is drawn one row (100 pixels) lower, and left advances by the child's
		// computed width, so siblings tile the parent's width from left to right.
		for (PCIDeviceTreeNode t : children) {
			ret.append (t.drawMe (left, top + (2*BOX_HEIGHT) + BOX_MARGIN[0] + BOX_MARGIN [2]));
			left += t.calculateWidth();
		}
		
		return ret.toString ();
	}
}
