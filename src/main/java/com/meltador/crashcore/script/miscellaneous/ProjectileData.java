/*
 * Moves an entity along a path it drives by hand. launch picks a mover and starts a per-tick task;
 * each tick subtracts gravity from the velocity, ray-traces ahead, and calls exec on the first
 * block or living entity hit, or when the duration runs out. Item and block displays ride as a
 * silent snowball that carries their look, while the display itself is emptied and then restored
 * by end. end runs before exec, so the display is back in place when exec is called.
 */
package com.meltador.crashcore.script.miscellaneous;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.script.Vector;

import java.util.HashSet;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Snowball;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

public class ProjectileData {
    public Entity entity;
    public Vector velocity;
    public double gravity;
    public int duration;
    public CrashScheduler.CancelHandle task;
    public HashSet<Entity> startingEntities = new HashSet<Entity>();
    /**
     * Entity that actually flies: a spawned snowball for displays, otherwise entity itself.
     */
    public Entity mover;
    /**
     * The display's original item stack or block data, put back by end.
     */
    private Object content;

    public ProjectileData(Entity entity, Vector velocity, double gravity, int duration){
        this.entity = entity;
        this.velocity = velocity;
        this.gravity = gravity;
        this.duration = duration;
    }



    public void launch(){
        if(entity instanceof ItemDisplay){
            ItemDisplay display = (ItemDisplay) entity;
            Snowball snowball = (Snowball) entity.getWorld().spawnEntity(entity.getLocation(), EntityType.SNOWBALL);
            snowball.setSilent(true);
            snowball.setItem(display.getItemStack());
            mover = snowball;
            content = display.getItemStack();
            display.setItemStack(new ItemStack(Material.AIR));
        }else if(entity instanceof BlockDisplay){
            BlockDisplay display = (BlockDisplay) entity;
            Snowball snowball = (Snowball) entity.getWorld().spawnEntity(entity.getLocation(), EntityType.SNOWBALL);
            snowball.setSilent(true);
            snowball.setItem(new ItemStack(display.getBlock().getMaterial()));
            mover = snowball;
            content = display.getBlock();
            display.setBlock(Material.AIR.createBlockData());
        }else{mover = entity;}
        // Built-in gravity is switched off, so only tick's own gravity value curves the path.
        mover.setGravity(false);
        mover.setVelocity(velocity.getVector());
        // Living entities at the launch point are ignored until the projectile has left them, so
        // anything standing where it starts is not hit at once.
        startingEntities = new HashSet<>(mover.getWorld().getNearbyEntities(mover.getLocation(),0,0,0,e->e instanceof LivingEntity));
        // Runs tick every tick, starting one tick after launch; end uses the handle to stop it.
        task = CrashScheduler.runTaskTimer(Main.INSTANCE, () -> tick(), 1, 1);
    }

    public void tick(){
        // Gravity is a per-tick velocity loss: with gravity 0.05, values[1] goes from 1.0 to 0.95
        // after one tick.
        velocity.values[1] -= gravity;
        mover.setVelocity(velocity.getVector());
        HashSet<Entity> ents = new HashSet<>();
        // Traces one tick of travel with a 0.1 ray size, ignoring fluids and passable blocks; only
        // living entities other than entity can be hit.
        RayTraceResult result = mover.getWorld().rayTrace(mover.getLocation().clone(),mover.getVelocity(),mover.getVelocity().length(), FluidCollisionMode.NEVER,true,0.1,e->{
            if(startingEntities.contains(e)){
                ents.add(e);
                return false;
            }else if(e instanceof LivingEntity){
                if(e==this.entity){return false;}
                return true;
            }
            return false;
        });
        // Drops starting entities the ray no longer touches, so an entity becomes hittable again
        // once the projectile has cleared it.
        if(startingEntities.size()>0){
            startingEntities.removeIf(ent->{
                if(ents.remove(ent)){
                    return false;
                }
                return true;
            });
        }
        // A hit block takes precedence over a hit entity, and either one ends the flight before
        // exec sees the target.
        if(result!=null){
            if(result.getHitBlock()!=null){
                end();
                exec(null,result.getHitBlock());
                return;
            }else if(result.getHitEntity()!=null){
                end();
                exec(result.getHitEntity(),null);
                return;
            }
        }
        // Duration counts ticks: with duration 2, a flight with no hit expires on the third tick
        // and exec receives two nulls.
        duration--;
        if(duration<0){
            end();
            exec(null,null);
            return;
        }
    }

    /**
     * Stops the task, restores the display's content at the mover's last position, and removes a
     * spawned snowball.
     */
    public void end(){
        task.cancel();
        if(entity instanceof ItemDisplay){
            ItemDisplay display = (ItemDisplay) entity;
            display.setItemStack((ItemStack) content);
            display.teleport(mover);
        }else if(entity instanceof BlockDisplay){
            BlockDisplay display = (BlockDisplay) entity;
            display.setBlock((BlockData) content);
            display.teleport(mover);
        }
        if(mover!=entity){
            mover.remove();
        }
    }

    /**
     * Hook for overrides, called after end with the hit entity, the hit block, or both null on
     * timeout.
     */
    public void exec(Entity entity, Block block){}
}
