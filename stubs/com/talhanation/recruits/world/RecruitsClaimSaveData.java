// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** The server's claims: the live list, kept as the overworld's saved data "recruits_claims". */
public class RecruitsClaimSaveData extends SavedData {

    private List<RecruitsClaim> claims = new ArrayList<>();

    /** The claims of the server (stored with the overworld, whatever level is given). */
    public static RecruitsClaimSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(RecruitsClaimSaveData::load, RecruitsClaimSaveData::new,
                "recruits_claims");
    }

    public List<RecruitsClaim> getAllClaims() { return claims; }

    public void setAllClaims(List<RecruitsClaim> claims) {
        this.claims = claims;
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        claims.forEach(c -> list.add(c.save()));
        tag.m_128365_("Claims", list);
        return tag;
    }

    public static RecruitsClaimSaveData load(CompoundTag tag) {
        RecruitsClaimSaveData d = new RecruitsClaimSaveData();
        ListTag list = tag.m_128437_("Claims", 10);
        for (int i = 0; i < list.size(); i++) {
            d.claims.add(RecruitsClaim.load(list.m_128728_(i)));
        }
        return d;
    }
}
